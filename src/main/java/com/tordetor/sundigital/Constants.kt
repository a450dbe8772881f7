/*
 * Holds the portal addresses, the preference keys and the in-memory login state used across the
 * app, plus helpers over one private SharedPreferences file. The companion's init block runs once,
 * on first use of the companion, and rebuilds DOMAIN, LOGOUT and LOGIN from HOME, so LOGIN always
 * equals DOMAIN. Every getPreference and setPreference overload goes through the file named by
 * SHARED_PREF. Writes use apply, which updates memory at once and saves to disk in the background.
 */
package com.tordetor.sundigital

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager

class Constants {
    companion object {
        val HOME = "https://portal.example/"
        val SHARED_PREF = "credentials"

        val KEY_USER_NAME = "userName"
        val KEY_PASSWORD = "password"
        val LOGGED_IN = "loggedIn"

        /**
         * These three live only in memory and are not saved to preferences; MainActivity.onStop
         * resets them.
         */
        var USER_NAME:String? = null
        var PASSWORD:String? = null
        var IS_LOGGED_IN = false

        /**
         * With a private setter, only code inside this companion, here the init block, can change
         * these addresses.
         */
        var DOMAIN = "https://portal.example/mbmemlogin.aspx"
            private set
        var LOGOUT = "https://portal.example/mblogout.aspx"
            private set
        var LOGIN = "https://portal.example/mbmemlogin.aspx"
            private set

        // Rebuild the page addresses from HOME
        init {
            // Initializers and init blocks run in the order they are written, so these assignments
            // replace the literals above; HOME + "mbmemlogin.aspx" yields the login page address.
            DOMAIN = HOME + "mbmemlogin.aspx"
            LOGOUT = HOME + "mblogout.aspx"
            // MainActivity.onBackPressed compares history URLs against both DOMAIN and LOGIN, so
            // keeping them equal matters there.
            LOGIN = DOMAIN
        }

        fun checkInternetConnection(context: Context) : Boolean {
            val cMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Returns false when there is no active network at all, or when it exists but is not
            // both available and connected.
            return cMgr.activeNetworkInfo != null && cMgr.activeNetworkInfo.isAvailable && cMgr.activeNetworkInfo.isConnected
        }

        fun getPreference(context: Context) : SharedPreferences {
            return context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
        }

        /**
         * Returns defValue when the key is absent.
         */
        fun getPreference(context: Context, key:String, defValue:String) : String {
            return getPreference(context).getString(key, defValue)
        }

        fun getPreference(context: Context, key:String, defValue:Boolean) : Boolean {
            return getPreference(context).getBoolean(key, defValue)
        }

        fun setPreference(context: Context, key:String, value:String) {
            getPreference(context).edit().putString(key, value).apply()
        }
        fun setPreference(context: Context, key:String, value:Boolean) {
            getPreference(context).edit().putBoolean(key, value).apply()
        }
        /**
         * clear removes every key in the credentials file, not just the user name and password.
         */
        fun deletePreference(context: MainActivity) {
            getPreference(context).edit().clear().apply()
        }
    }
}
