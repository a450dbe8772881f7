/*
 * Drives the main activity's WebView: it watches login and logout page loads, injects JavaScript
 * into the login page, and sends links with other schemes to native apps. On a login page it
 * defines getFormDetails and fillFormDetails. When no login is saved, clicking the form button
 * passes the typed values to WebAppInterface.credentials, which holds them in Constants statics.
 * The next non-login page that finishes writes them to preferences. When a login is saved, the
 * form is filled in and submitted automatically, and a logout page start clears the saved login.
 */
package com.tordetor.sundigital

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.support.v4.widget.SwipeRefreshLayout
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

import org.json.JSONObject

class OwnWebViewClient(
        private val mMainActivity: MainActivity) : WebViewClient() {
    /**
     * Counts finished loads of login pages; saved login is cleared only when this is non-zero.
     */
    private var mPageCount = 0
    private var mStarted = 0

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // indexOf == 0 means the URL has LOGOUT as its prefix; the back-forward position is
        // recorded before any saved login is removed.
        if (url!!.indexOf(Constants.LOGOUT) == 0) {
            mMainActivity.mLoginIndex = view!!.copyBackForwardList().currentIndex
            if (Constants.getPreference(mMainActivity, Constants.LOGGED_IN, false)
                    && mPageCount != 0) {
                mMainActivity.inAccount = false
                Constants.deletePreference(mMainActivity)
            }
        }

        // Blocks touches and shows the progress bar while a login page loads; onPageFinished
        // treats a visible bar as the signal to undo both.
        if (url.indexOf(Constants.LOGIN) == 0) {
            mMainActivity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            mMainActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }
        mStarted++
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        mMainActivity.mUrl = url!!
        mMainActivity.mTitle = view!!.title
        mMainActivity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

        // Credentials sent by credentials() on form submit are committed only once a page that is
        // not a login page finishes. For example, the user submits the form, IS_LOGGED_IN becomes
        // true, and the following page saves both values and the LOGGED_IN flag, then the statics
        // are cleared.
        if (url.indexOf(Constants.LOGIN) != 0) {
            if (Constants.IS_LOGGED_IN) {
                Constants.setPreference(mMainActivity, Constants.KEY_USER_NAME,
                        Constants.USER_NAME!!)
                Constants.setPreference(mMainActivity, Constants.KEY_PASSWORD,
                        Constants.PASSWORD!!)
                Constants.setPreference(mMainActivity, Constants.LOGGED_IN, true)
                Constants.USER_NAME = null
                Constants.PASSWORD = null
                Constants.IS_LOGGED_IN = false
                mMainActivity.inAccount = true
            }
        }

        // Hides the progress bar and restores touch input that the onPageStarted login branch
        // turned off.
        if (mMainActivity.findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE) {
            mMainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            mMainActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            mMainActivity.inAccount = true
        }

        if (url.indexOf(Constants.LOGIN) == 0) {
            mMainActivity.mIndex = view.copyBackForwardList().currentIndex

            // Define helpers that capture or fill in the login form
            view.loadUrl(
                    "javascript:function getFormDetails(){ "
                            + "var fValid=true; try{fValid=Page_ClientValidate();}catch(e){};" +
                            " if(fValid) "
                            + "Android.credentials(document.getElementById('"
                            + "TxtUid" + "').value,document" +
                            ".getElementById('"
                            + "TxtPwd"
                            + "').value) } "
                            + "function fillFormDetails(uid,pwd){ document.getElementById('"
                            + "TxtUid" + "').value=uid; "
                            + "document.getElementById('"
                            + "TxtPwd" + "').value=pwd; document" +
                            ".getElementById('"
                            + "Button1" + "').click(); }"
            )

            // With no saved login, a click listener is hooked so the typed values are captured;
            // otherwise the stored values are quoted as JSON string literals, so quotes or
            // backslashes in them cannot break the injected call.
            if (!Constants.getPreference(mMainActivity, Constants.LOGGED_IN, false))
                view.loadUrl("javascript:document.getElementById('"
                        + "Button1"
                        + "').addEventListener('click', function() { getFormDetails() },false)")
            else
                view.loadUrl("javascript:fillFormDetails("
                        + JSONObject.quote(Constants.getPreference(mMainActivity, Constants.KEY_USER_NAME, ""))
                        + ","
                        + JSONObject.quote(Constants.getPreference(mMainActivity, Constants.KEY_PASSWORD, ""))
                        + "); ")

            mPageCount++

            if (url != Constants.LOGIN) {
                // This runs for a URL that begins with LOGIN but has more characters after it.
                // Pending captured credentials are dropped and the saved login is removed.
                Constants.USER_NAME = null
                Constants.PASSWORD = null
                Constants.IS_LOGGED_IN = false
                if (Constants
                                .getPreference(mMainActivity, Constants.LOGGED_IN, false)
                        && mPageCount != 0) {
                    mMainActivity.inAccount = false
                    Constants.deletePreference(mMainActivity)
                }
            }
        }
        // Route the Web Share API to the native share interface
        view.loadUrl("javascript:navigator.share=" +
                "function(obj){console.log('navigator.share');" +
                " console.log('obj'+JSON.stringify(obj)); " +
                "Android.share(JSON.stringify(obj));};" +
                "console.log('Loaded!!');")
        // Resets the start counter that onPageStarted increments on every load.
        mStarted = 0
    }

    /**
     * Pre-API-24 overload; returning true stops the WebView from loading the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return doAction(url!!)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?,
                                 error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only a failed main-frame load swaps in the bundled error page; failed subresources are
        // left alone.
        if (request!!.isForMainFrame) view!!.loadUrl("file:///android_asset/webpage.html")
    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return doAction(request!!.url.toString())
    }

    /**
     * http and https URLs load in the WebView, except the api.whatsapp.com host, which opens the
     * app. tel opens the dialer, mailto opens a mail composer, and whatsapp and sms schemes go to
     * their helpers. Any other scheme is consumed without loading, so the WebView never tries to
     * open it.
     */
    private fun doAction(url: String): Boolean {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            if (url.startsWith("https://api.whatsapp.com/")) {
                callWhatsapp(url)
                return true
            }
            return false
        } else {
            if (url.startsWith("tel:")) {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                mMainActivity.startActivity(intent)
            } else if (url.startsWith("mailto:")) {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse(url)
                mMainActivity.startActivity(intent)
            } else if (url.startsWith("whatsapp://")) {
                callWhatsapp(url)
            } else if (url.startsWith("sms://")) {
                sendSms(url)
            } else {
                return true
            }
        }
        return true
    }

    private fun sendSms(data: String) {
        val sendIntent = Intent(Intent.ACTION_SENDTO)
        val mobile = data.split("//")[1].substringBefore("?")
        if (!TextUtils.isEmpty(mobile)) {
            sendIntent.data = Uri.parse("smsto:" + mobile)
        } else {
            sendIntent.data = Uri.parse("smsto:")
        }
        val smsBody = getContentFromUrl(data)
        if (!TextUtils.isEmpty(smsBody)) sendIntent.putExtra("sms_body", smsBody)
        // Checks that some app can handle the intent before starting it, and shows a toast instead
        // when none can.
        if (sendIntent.resolveActivity(mMainActivity.packageManager) != null) {
            mMainActivity.startActivity(sendIntent)
        } else {
            Toast.makeText(mMainActivity, "No SMS app found.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getContentFromUrl(data: String): String {
        var content = ""
        // body takes priority over subject. Everything after the first marker is kept, including
        // any later parameters, and an empty string is returned when neither marker is present.
        if (data.contains("body=")) content = data.split("body=")[1] else if (data.contains("subject=")) content = data.split("subject=")[1]
        try {
            return URLDecoder.decode(content, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the app is not installed; the fallback
     * opens its store listing instead.
     */
    private fun callWhatsapp(url: String) {
        val pm = mMainActivity.packageManager
        try {
            pm.getPackageInfo("com.whatsapp", 0)
            val waIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            waIntent.setPackage("com.whatsapp")
            mMainActivity.startActivity(waIntent)
        } catch (e: PackageManager.NameNotFoundException) {
            val goToMarket = Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google" +
                            ".com/store/apps/details?id=com.whatsapp"))
            mMainActivity.startActivity(goToMarket)
        }
    }
}
