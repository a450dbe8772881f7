/*
 * Shows the portal in a single WebView. On a fresh start it clears all cookies and loads the login
 * page; after recreation it restores the saved WebView history instead. A long press builds a
 * context menu with item ids 1 (share page), 2 (share image) and 3 (share image with title and
 * URL). onMenuItemClick sends image ids to AsyncTaskLoadImage, which downloads the bitmap, writes
 * it to the external cache and opens a share chooser. onBackPressed uses mLoginIndex, mIndex and
 * inAccount to skip past login pages in the history. onStop wipes the in-memory credentials held
 * in Constants.
 */
package com.tordetor.sundigital

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

@SuppressLint("SetJavaScriptEnabled")
class MainActivity : AppCompatActivity(), MenuItem.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * When true, Back goes back in the WebView only while the current history index is above
     * mIndex + 1.
     */
    var inAccount = false
    /**
     * -1 means unset. The login skip in onBackPressed needs both this and mIndex to be at least 0.
     */
    var mLoginIndex = -1
    var mIndex = -1
    /**
     * Both are read by the share paths. Reading them before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mUrl: String
    lateinit var mTitle: String

    override fun onRefresh() {
        findViewById<WebView>(R.id.webView).reload()
    }

    /**
     * It is inner so it can reach the activity's window, views, mTitle and mUrl. mId is the menu
     * item id, and only id 3 adds text to the share.
     */
    @SuppressLint("StaticFieldLeak")
    inner class AsyncTaskLoadImage(val mId: Int) : AsyncTask<String, String, Bitmap>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // Blocks touches on the whole window while the image downloads; onPostExecute clears
            // the flag in both outcomes.
            this@MainActivity.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        }

        /**
         * Only the first argument is used. The result is null on an IOException or when the stream
         * cannot be decoded as an image.
         */
        override fun doInBackground(vararg url: String): Bitmap? {
            var bitmap: Bitmap? = null

            try {
                val content = URL(url[0]).content as InputStream

                // use closes the stream even if decoding throws.
                bitmap = content.use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                Log.e("Async", e.message)
            }

            return bitmap
        }

        override fun onPostExecute(image: Bitmap?) {
            this@MainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            // A null image covers both a network failure and undecodable data, and both show the
            // same toast.
            if (image != null) {
                // The file name is fixed, so each share overwrites the previous image.
                val file = File(externalCacheDir, "shareImg.png")

                val fOut = FileOutputStream(file)
                image.compress(Bitmap.CompressFormat.PNG, 100, fOut)
                fOut.flush()
                fOut.close()
                file.setReadable(true, false)

                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                if (mId == 3) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "$mTitle\n$mUrl")
                }
                shareIntent.type = "image/png"
                startActivity(Intent.createChooser(shareIntent, "Share image"))
            } else {
                Toast.makeText(this@MainActivity, "Please Check your internet connection", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Id 1 shares the page title and URL as plain text. Ids 2 and 3 read the WebView's current hit
     * test again and download the image at its extra URL. An invalid or null URL does nothing.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        val id = item!!.itemId
        if (id != 1) {
            val result = findViewById<WebView>(R.id.webView).hitTestResult
            val url = result.extra

            if (URLUtil.isValidUrl(url)) {
                AsyncTaskLoadImage(id).execute(url)
            }
        } else {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            shareIntent.putExtra(Intent.EXTRA_TEXT, "$mTitle\n$mUrl")
            shareIntent.type = "text/plain"
            startActivity(Intent.createChooser(shareIntent, item.title))
        }

        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient = OwnWebViewClient(this)
        findViewById<WebView>(R.id.webView).webChromeClient = OwnWebChromeClient(this)
        // Page scripts can call methods of WebAppInterface through a global named Android.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this),"Android")
        registerForContextMenu(findViewById<WebView>(R.id.webView))
        // Cookies are cleared only on a fresh start, so each new launch begins without the
        // previous session. A recreated activity keeps its session and history.
        if (savedInstanceState == null) {
            val cookieManager = CookieManager.getInstance()
            // removeAllCookies exists from API 21; older versions use the deprecated
            // removeAllCookie.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(null)
            } else {
                cookieManager.removeAllCookie()
            }
            setWebView()
        } else {
            findViewById<WebView>(R.id.webView).restoreState(savedInstanceState)
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history so onCreate can restore it.
        findViewById<WebView>(R.id.webView).saveState(outState)
    }

    /**
     * When offline, it shows an indefinite snackbar whose refresh action calls this method again.
     */
    private fun setWebView() {
        if (Constants.checkInternetConnection(this)) {
            findViewById<WebView>(R.id.webView).loadUrl(Constants.DOMAIN)
        } else {
            showSnackBar()
        }
    }

    private fun showSnackBar() {
        Snackbar.make(findViewById<View>(R.id.webView), getString(R.string.error_info), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.refresh) { setWebView() }.show()
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        val result = findViewById<WebView>(R.id.webView).hitTestResult

        // Item 1 is always added. Items 2 and 3 appear only when the press hit an image.
        menu!!.add(Menu.NONE, 1, Menu.NONE, "Share Page").setOnMenuItemClickListener(this)
        if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.add(Menu.NONE, 2, Menu.NONE, "Share Image").setOnMenuItemClickListener(this)
            menu.add(Menu.NONE, 3, Menu.NONE, "Share Image with details").setOnMenuItemClickListener(this)
        }
    }

    override fun onBackPressed() {
        val webHistory = findViewById<WebView>(R.id.webView).copyBackForwardList()
        if (webHistory.currentIndex > 0) {
            val item = webHistory.getItemAtIndex(webHistory.currentIndex)
            val url = item?.url

            // Right after the login page: jump back past the login steps instead of returning to them
            if (mLoginIndex > -1 && mIndex > -1 && webHistory.currentIndex == mLoginIndex + 1) {
                if (url == Constants.DOMAIN) {
                    super.onBackPressed()
                } else {
                    findViewById<WebView>(R.id.webView).goBackOrForward(mIndex - (if (url!!.indexOf(Constants.LOGIN, 0) == 0) 1 else 0) - webHistory.currentIndex)
                }
            } else if (findViewById<WebView>(R.id.webView).canGoBack() && (!inAccount || mIndex + 1 < webHistory.currentIndex)) {
                findViewById<WebView>(R.id.webView).goBack()
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Runs each time the activity leaves the screen; the saved preferences are left untouched.
     */
    override fun onStop() {
        super.onStop()
        Constants.USER_NAME = null
        Constants.PASSWORD = null
        Constants.IS_LOGGED_IN = false
    }
}
