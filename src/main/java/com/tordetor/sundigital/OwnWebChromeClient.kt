package com.tordetor.sundigital

import android.webkit.WebChromeClient
import android.webkit.WebView

class OwnWebChromeClient(mainActivity: MainActivity) : WebChromeClient() {
    val mMainActivity: MainActivity

    init {
        mMainActivity = mainActivity
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }
}
