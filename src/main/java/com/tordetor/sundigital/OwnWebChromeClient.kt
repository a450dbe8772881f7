/*
 * Holds a MainActivity reference, but onProgressChanged only runs the default WebChromeClient
 * behaviour.
 */
package com.tordetor.sundigital

import android.webkit.WebChromeClient
import android.webkit.WebView

class OwnWebChromeClient(val mMainActivity: MainActivity) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }
}
