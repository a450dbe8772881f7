/*
 * Drives the login flow through page events and the JavaScript bridge named Android. Visiting the
 * login page injects scripts that pass the typed user id and password to the bridge. A later
 * member page stores them in preferences, and the logout page or a login address with a query
 * wipes them. Each case starts from the login state that AppTest.start resets.
 */
package com.tordetor.sundigital

import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    /**
     * The object the activity registered under the name the injected scripts call; calling it
     * directly plays the page's JavaScript.
     */
    private val bridge get() = shadow.getJavascriptInterface("Android") as WebAppInterface
    private val savedLogin get() = prefs.getString(Constants.KEY_USER_NAME, null)

    private fun saveLogin(userName: String = "member", password: String = "s3cret") {
        Constants.setPreference(activity, Constants.KEY_USER_NAME, userName)
        Constants.setPreference(activity, Constants.KEY_PASSWORD, password)
        Constants.setPreference(activity, Constants.LOGGED_IN, true)
    }

    @Test
    fun loginPageCapturesTheLoginThatAMemberPageSaves() {
        visit(Constants.LOGIN)
        // The login page must get one script passing the TxtUid and TxtPwd values to
        // Android.credentials and another running getFormDetails on Button1's click.
        assertTrue(shadow.loaded.any { it.contains("Android.credentials(document.getElementById('TxtUid').value,document.getElementById('TxtPwd').value)") })
        assertTrue(shadow.loaded.contains("javascript:document.getElementById('Button1').addEventListener('click', function() { getFormDetails() },false)"))
        bridge.credentials("member", "s3cret")
        activity.inAccount = false
        visit(page)
        assertEquals("member", savedLogin)
        assertEquals("s3cret", prefs.getString(Constants.KEY_PASSWORD, null))
        assertTrue(prefs.getBoolean(Constants.LOGGED_IN, false))
        assertTrue(activity.inAccount)
    }

    @Test
    fun savedLoginIsFilledInQuoted() {
        saveLogin("me\"mber", "s3\\cret")
        visit(Constants.LOGIN)
        // A saved login is written into fillFormDetails as JavaScript string literals, so the
        // quote and the backslash arrive escaped.
        assertTrue(shadow.loaded.contains("""javascript:fillFormDetails("me\"mber","s3\\cret"); """))
    }

    @Test
    fun logoutAndAnotherLoginAddressForgetTheLogin() {
        saveLogin()
        visit(Constants.LOGIN)
        // Logout after a seen login page clears every preference, not only the login keys, and
        // leaves the account.
        client.onPageStarted(webView, Constants.LOGOUT, null)
        assertTrue(prefs.all.isEmpty())
        assertFalse(activity.inAccount)
        saveLogin()
        visit(Constants.LOGIN + "?ReturnUrl=%2f")
        assertTrue(prefs.all.isEmpty())
        assertFalse(activity.inAccount)
    }

    @Test
    fun loginPageShowsProgressAndBlocksTouchUntilItFinishes() {
        val progress = activity.findViewById<ProgressBar>(R.id.progressBar)
        val untouchable = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0 }
        client.onPageStarted(webView, Constants.LOGIN, null)
        assertEquals(View.VISIBLE, progress.visibility)
        assertTrue(untouchable())
        client.onPageFinished(webView, Constants.LOGIN)
        assertEquals(View.GONE, progress.visibility)
        assertFalse(untouchable())
    }

    @Test
    fun leavingTheAppDropsTheCapturedLogin() {
        visit(Constants.LOGIN)
        bridge.credentials("member", "s3cret")
        // Pausing and stopping drops credentials that were captured but not yet saved, so the
        // later member page stores nothing.
        controller.pause().stop()
        visit(page)
        assertEquals(null, savedLogin)
    }

    @Test
    fun nothingIsSavedOnTheLoginPageOrWhileNotLoggedIn() {
        bridge.credentials("member", "s3cret")
        visit(Constants.LOGIN)
        assertEquals(null, savedLogin)
        // A member page saves nothing while Constants.IS_LOGGED_IN is false, even with credentials
        // captured.
        Constants.IS_LOGGED_IN = false
        visit(page)
        assertEquals(null, savedLogin)
    }

    @Test
    fun logoutNeedsTheSavedLoginAndASeenLoginPage() {
        saveLogin()
        client.onPageStarted(webView, Constants.LOGOUT, null)
        // Logout before any login page is seen keeps the saved login. After one is seen, a false
        // LOGGED_IN preference still keeps the login and the account state.
        assertEquals("member", savedLogin)
        Constants.setPreference(activity, Constants.LOGGED_IN, false)
        visit(Constants.LOGIN)
        client.onPageStarted(webView, Constants.LOGOUT, null)
        assertEquals("member", savedLogin)
        assertTrue(activity.inAccount)
    }
}
