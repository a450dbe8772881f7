/*
 * Feeds link URLs to the activity's WebViewClient through shouldOverrideUrlLoading and checks
 * which intent the activity then starts, if any. A true result means the app took the link itself,
 * and false leaves it to the WebView. Phone, mail, SMS and messaging-app links leave the WebView,
 * and ordinary web pages stay in it.
 */
package com.tordetor.sundigital

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LinkRoutingTest : AppTest() {
    /**
     * Uses the request overload with a proxy request that defaults to the main frame, so each case
     * takes the path a tapped link would.
     */
    private fun route(url: String) = client.shouldOverrideUrlLoading(webView, request(url))

    /**
     * Registers an activity that answers ACTION_SENDTO with the smsto scheme, so the app finds an
     * SMS handler. The link must then be reported as handled, and the started intent is returned.
     */
    private fun sms(url: String): Intent {
        val sms = ComponentName("org.example.sms", "org.example.sms.Compose")
        shadowOf(activity.packageManager).addActivityIfNotPresent(sms)
        shadowOf(activity.packageManager).addIntentFilterForActivity(sms, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("smsto")
        })
        assertTrue(route(url))
        return started()
    }

    @Test
    fun telDialsAndMailtoWrites() {
        assertTrue(route("tel:5550100"))
        val dial = started()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5550100", dial.dataString)
        assertTrue(route("mailto:desk@portal.example"))
        val mail = started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:desk@portal.example", mail.dataString)
    }

    @Test
    fun smsOpensTheSmsAppWithTheNumberAndTheDecodedBody() {
        val sms = sms("sms://5550100?body=See%20you%20at%208")
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:5550100", sms.dataString)
        assertEquals("See you at 8", sms.getStringExtra("sms_body"))
    }

    @Test
    fun smsWithoutAnSmsAppSaysSo() {
        // With no such activity registered, the link is still reported as handled, but only a
        // toast appears and nothing is started.
        assertTrue(route("sms://5550100?body=Hi"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("No SMS app found.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun smsBodyComesBeforeTheSubjectAndNeitherGivesNoBody() {
        // With both present, body wins: subject=Re&body=Hi%20%26%20bye gives Hi & bye. A subject
        // alone becomes the decoded body, and with neither the intent has no sms_body extra at
        // all.
        assertEquals("Hi & bye", sms("sms://5550100?subject=Re&body=Hi%20%26%20bye").getStringExtra("sms_body"))
        assertEquals("Re: meeting", sms("sms://5550100?subject=Re%3A%20meeting").getStringExtra("sms_body"))
        assertFalse(sms("sms://5550100").hasExtra("sms_body"))
    }

    @Test
    fun whatsappOpensTheAppWhenInstalledElseItsStorePage() {
        // Before the messaging package is installed, the link opens its store page. Once it is
        // installed, even an https link on its API host goes straight to that package with the URL
        // unchanged.
        assertTrue(route("whatsapp://send?text=hi"))
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", started().dataString)
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        assertTrue(route("https://api.whatsapp.com/send?phone=5550100"))
        val chat = started()
        assertEquals("com.whatsapp", chat.`package`)
        assertEquals("https://api.whatsapp.com/send?phone=5550100", chat.dataString)
    }

    @Test
    fun webLinksStayInTheWebViewAndOtherSchemesAreSwallowed() {
        // Both overloads keep web addresses in the WebView. An intent: link is swallowed: it
        // returns true without starting anything.
        assertFalse(route(page))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/"))
        assertTrue(route("intent://scan/#Intent;end"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
