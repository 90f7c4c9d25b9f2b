package com.callevik.primary_alerting.helpers

import android.content.Context
import android.net.ConnectivityManager

object InternetCheck {
    /**
     * Whether the device has a connected network. It does not check that a server is reachable.
     */
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
