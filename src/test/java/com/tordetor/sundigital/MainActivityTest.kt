/*
 * Checks how MainActivity wires its WebView and how it reacts to connectivity, load errors,
 * pull-to-refresh, back presses and recreation. Cases push history entries and fire client
 * callbacks in the order a real load would, then read the shadow's recorded loads and its
 * back-forward list. assertSetUp is shared by launch and recreation, so both must wire the same
 * settings, clients and bridge.
 */
package com.tordetor.sundigital

import android.net.ConnectivityManager
import android.support.design.R.id.snackbar_action
import android.support.design.R.id.snackbar_text
import android.support.v4.widget.SwipeRefreshLayout
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun launchOpensTheLoginPageWithJavaScriptAndTheBridge() {
        assertTrue(activity.application is MyApplication)
        assertEquals("https://portal.example/mbmemlogin.aspx", shadow.lastLoadedUrl)
        assertSetUp()
    }

    private fun assertSetUp() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(client is OwnWebViewClient)
        assertTrue(shadow.webChromeClient is OwnWebChromeClient)
        assertTrue(shadow.getJavascriptInterface("Android") is WebAppInterface)
        // A long press on nothing recognisable still gives one menu entry, which shows the
        // context-menu hook is in place.
        assertEquals(1, contextMenu(WebView.HitTestResult.UNKNOWN_TYPE).size())
    }

    @Test
    fun offlineLaunchOffersRefreshThatLoadsOnceOnline() {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // Nulling the active network before building a new activity makes launch see no
        // connection. The old NetworkInfo is kept so it can be restored later.
        connectivity.setActiveNetworkInfo(null)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertNull(shadow.lastLoadedUrl)
        assertEquals(activity.getString(R.string.error_info), activity.findViewById<TextView>(snackbar_text).text.toString())
        val refresh = activity.findViewById<TextView>(snackbar_action)
        assertEquals("Refresh", refresh.text.toString())
        connectivity.setActiveNetworkInfo(network)
        refresh.performClick()
        assertEquals(Constants.DOMAIN, shadow.lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsUntilThePageFinishes() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The refresh listener is private, so it is read by reflection and called as a pull would.
        // Refreshing is set first, so the finished page must clear it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        swipe.isRefreshing = true
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadow.reloadInvocations)
        client.onPageFinished(webView, page)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun loadErrorOfThePageNotOfAPartShowsTheBundledPage() {
        val offline = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a non-main-frame request, such as an image, must leave the last load
        // unchanged. Only the main page's error swaps in the bundled asset, and open() confirms
        // that asset exists by not throwing.
        client.onReceivedError(webView, request(Constants.HOME + "logo.png", mainFrame = false), offline)
        assertEquals(Constants.DOMAIN, shadow.lastLoadedUrl)
        client.onReceivedError(webView, request(page), offline)
        assertEquals("file:///android_asset/webpage.html", shadow.lastLoadedUrl)
        activity.assets.open("webpage.html").close()
    }

    @Test
    fun backWalksTheHistoryThenLeaves() {
        shadow.pushEntryToHistory(Constants.HOME)
        shadow.pushEntryToHistory(page)
        activity.onBackPressed()
        // With HOME at 0 and the page at 1, the first back stays inside the WebView. With no
        // history left, the next back finishes the activity.
        assertEquals(0, webView.copyBackForwardList().currentIndex)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Home, the login page, a member page, then logout: back from the page after it. */
    private fun backAfterLogout(current: String): Int {
        shadow.pushEntryToHistory(Constants.HOME)
        visit(Constants.LOGIN)
        visit(page)
        client.onPageStarted(webView, Constants.LOGOUT, null)
        // The logout start is not pushed, so history is HOME 0, LOGIN 1, page 2 and the current
        // address 3.
        shadow.pushEntryToHistory(current)
        activity.onBackPressed()
        return webView.copyBackForwardList().currentIndex
    }

    @Test
    fun backRightAfterLogoutSkipsTheLoginSteps() {
        // Back lands on 1 from the logout address and on 0 from a login address with ReturnUrl,
        // and it finishes from Constants.DOMAIN. start() builds a fresh activity between cases.
        assertEquals(1, backAfterLogout(Constants.LOGOUT))
        start()
        assertEquals(0, backAfterLogout(Constants.LOGIN + "?ReturnUrl=%2f"))
        start()
        backAfterLogout(Constants.DOMAIN)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backInAccountDoesNotReturnToTheLoginPage() {
        visit(Constants.LOGIN)
        visit(page)
        visit(Constants.HOME)
        activity.onBackPressed()
        // History is LOGIN 0, page 1, HOME 2: back goes to 1, and the next back finishes instead
        // of showing the login page.
        assertEquals(1, webView.copyBackForwardList().currentIndex)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedActivityRestoresTheHistoryAndTheSetUp() {
        shadow.pushEntryToHistory(Constants.HOME)
        shadow.pushEntryToHistory(page)
        // Recreation must keep both entries, with the member page current, and wire the WebView
        // again.
        controller.recreate()
        val history = webView.copyBackForwardList()
        assertEquals(2, history.size)
        assertEquals(page, history.currentItem!!.url)
        assertSetUp()
    }
}
