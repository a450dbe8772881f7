package com.tordetor.sundigital

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.android.internal.view.menu.ContextMenuBuilder
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.Proxy

/** The WebView as Robolectric gives it, keeping every URL that the app asked it to load. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val loaded = ArrayList<String>()

    @Implementation
    override fun loadUrl(url: String) {
        loaded += url
        super.loadUrl(url)
    }
}

/** Starts MainActivity as its manifest declares it; the tests drive its WebView as the portal would. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class AppTest {
    val page = Constants.HOME + "mbhome.aspx"
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()
    val webView get() = activity.findViewById<WebView>(R.id.webView)
    val shadow get() = Shadow.extract<RecordingWebView>(webView)
    val client get() = shadow.webViewClient
    val prefs get() = Constants.getPreference(activity)

    @Before
    fun start() {
        Constants.USER_NAME = null
        Constants.PASSWORD = null
        Constants.IS_LOGGED_IN = false
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun visit(url: String) {
        shadow.pushEntryToHistory(url)
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
    }

    /** The context menu of a long press on what the hit test gives. */
    fun contextMenu(type: Int, extra: String? = null): ContextMenuBuilder {
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
        return ContextMenuBuilder(activity).also { webView.createContextMenu(it) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun started(): Intent = shadowOf(activity).nextStartedActivity

    /** What the last started chooser offers to share. */
    fun shared(): Intent = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    fun request(url: String, mainFrame: Boolean = true) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        when (method.name) { "getUrl" -> Uri.parse(url); "isForMainFrame" -> mainFrame; else -> false }
    } as WebResourceRequest
}
