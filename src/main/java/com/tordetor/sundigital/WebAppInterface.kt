/*
 * Methods that page JavaScript can call. The scripts injected by OwnWebViewClient call share from
 * the navigator.share override and credentials from the login form's click handler.
 */
package com.tordetor.sundigital

import android.content.Intent
import android.webkit.JavascriptInterface

import org.json.JSONException
import org.json.JSONObject

class WebAppInterface(private val mMainActivity: MainActivity) {

    @JavascriptInterface
    @Throws(JSONException::class)
    fun share(shareData: String) {
        val data = JSONObject(shareData)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, data.optString("title","") )
        // The text and url fields are joined by a newline; missing fields become empty strings.
        intent.putExtra(Intent.EXTRA_TEXT, data.optString("text","") + "\n" + data.optString("url","") )

        mMainActivity.startActivity(Intent.createChooser(intent, "Share"))
    }

    @JavascriptInterface
    fun credentials(userName: String, password: String) {
        // Only stages values in statics; OwnWebViewClient persists them after the next non-login
        // page finishes.
        Constants.USER_NAME = userName
        Constants.PASSWORD = password
        Constants.IS_LOGGED_IN = true
    }

}
