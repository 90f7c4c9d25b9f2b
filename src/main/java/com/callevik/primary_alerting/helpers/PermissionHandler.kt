/*
 * Requests the notification permission when it is missing and reports whether every needed
 * permission is already granted.
 */
package com.callevik.primary_alerting.helpers

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat

private const val REQUEST_CODE_START = 1

object PermissionHandler {
    fun askForPermissions(context: Context): Boolean {
        // Below API 33 the array stays empty, so the check passes and true is returned.
        var permissions = arrayOf<String>()

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = arrayOf(POST_NOTIFICATIONS)
        }

        if (!hasPermissions(context, *permissions)) {
            // The context must be an Activity. The user's answer arrives later with request code
            // 1, so false means only that a request was made.
            ActivityCompat.requestPermissions(context as Activity, permissions,
                REQUEST_CODE_START)
            return false
        }

        return true
    }

    private fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }

        return true
    }
}
