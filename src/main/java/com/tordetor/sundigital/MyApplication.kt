/*
 * An Application subclass whose attachBaseContext only calls the superclass.
 */
package com.tordetor.sundigital

import android.app.Application
import android.content.Context

class MyApplication : Application() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }
}
