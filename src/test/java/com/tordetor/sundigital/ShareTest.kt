/*
 * Checks the two ways the app shares: the navigator.share bridge injected into every finished
 * page, and the WebView's long-press menu. Shares are read from the intent wrapped in the chooser.
 * Image shares are fetched by an AsyncTask into shareImg.png in the external cache. Those cases
 * therefore run the task's work inline and idle the main looper before reading the result.
 */
package com.tordetor.sundigital

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView.HitTestResult
import com.android.internal.view.menu.ContextMenuBuilder
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

class ShareTest : AppTest() {
    /**
     * The text Share Page is expected to send: Constants.DOMAIN, a newline, then the page URL.
     */
    private val details = Constants.DOMAIN + "\n" + page

    /** Long-presses the page, with the title it had when it finished, on what the hit test gives. */
    private fun longPress(type: Int, extra: String? = null): ContextMenuBuilder {
        client.onPageFinished(webView, page)
        return contextMenu(type, extra)
    }

    @Test
    fun everyPageGetsTheWebShareBridgeThatOpensAChooser() {
        client.onPageFinished(webView, page)
        assertTrue(shadow.lastLoadedUrl.contains("navigator.share=function(obj){"))
        assertTrue(shadow.lastLoadedUrl.contains("Android.share(JSON.stringify(obj));"))
        val bridge = shadow.getJavascriptInterface("Android") as WebAppInterface
        // The JSON title becomes the subject, and text and url are joined by a newline. Input that
        // is not JSON makes share throw JSONException.
        bridge.share("""{"title":"News","text":"Read this","url":"$page"}""")
        val share = shared()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("News", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Read this\n$page", share.getStringExtra(Intent.EXTRA_TEXT))
        assertThrows(JSONException::class.java) { bridge.share("not json") }
    }

    @Test
    fun sharePageIsTheOnlyEntryOffAnImage() {
        val menu = longPress(HitTestResult.UNKNOWN_TYPE)
        assertEquals(1, menu.size())
        assertEquals("Share Page", menu.getItem(0).title)
        // The Share Page item has id 1 and sends plain text only.
        menu.performIdentifierAction(1, 0)
        val share = shared()
        assertEquals("text/plain", share.type)
        assertEquals(details, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareImageFetchesTheImageIntoTheCache() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 lets the system pick a free port. The response is labelled octet-stream, yet the
        // share must still be typed image/png.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/logo.png") {
            it.responseHeaders.add("Content-Type", "application/octet-stream")
            it.sendResponseHeaders(200, png.size.toLong())
            it.responseBody.use { body -> body.write(png) }
        }
        server.start()
        try {
            // Runs background tasks on the calling thread, so the fetch is done before idle()
            // delivers its result.
            ShadowPausedAsyncTask.overrideExecutor { it.run() }
            val menu = longPress(HitTestResult.IMAGE_TYPE, "http://127.0.0.1:${server.address.port}/logo.png")
            assertEquals("Share Image with details", menu.getItem(2).title)
            val file = File(activity.externalCacheDir, "shareImg.png")
            // Ids 2 and 3 both share the cached file. Only id 3, Share Image with details, adds
            // the details text.
            for (id in 2..3) {
                menu.performIdentifierAction(id, 0)
                idle()
                val share = shared()
                assertEquals("image/png", share.type)
                assertEquals(Uri.fromFile(file), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
                assertEquals(if (id == 3) details else null, share.getStringExtra(Intent.EXTRA_TEXT))
            }
            assertTrue(file.length() > 0)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun shareImageThatCannotBeFetchedAsksToCheckTheConnection() {
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // An image inside an anchor also offers id 2. The fetch from this address fails, so the
        // user is told to check the connection and no file is written.
        longPress(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "http://127.0.0.1:1/logo.png").performIdentifierAction(2, 0)
        idle()
        assertEquals("Please Check your internet connection", ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.externalCacheDir, "shareImg.png").exists())
    }
}
