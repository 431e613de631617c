/*
 * Receives status broadcasts from a PackageInstaller session. When the installer needs the user's
 * approval, it launches the confirmation intent carried in EXTRA_INTENT. Success does nothing, and
 * any other status shows a toast that tells the user how to retry.
 */
package com.belrarel.app

import android.content.Context
import android.content.Intent

// System installer callback for the app update session.
class UpdateReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // A missing status extra reads as STATUS_FAILURE and so gets the failure toast.
        when (i.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_FAILURE)) {
            android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra exists only from API 33, so older versions use the
                // deprecated untyped call.
                @Suppress("DEPRECATION")
                val confirm: Intent? = if (android.os.Build.VERSION.SDK_INT >= 33)
                    i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else i.getParcelableExtra(Intent.EXTRA_INTENT)
                // Let the user confirm the install
                if (confirm != null) try {
                    // NEW_TASK is needed because a receiver's Context is not an Activity.
                    c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    android.widget.Toast.makeText(c, "Open the app again and press Update.", android.widget.Toast.LENGTH_LONG).show()
                }
            }
            android.content.pm.PackageInstaller.STATUS_SUCCESS -> { /* installed */ }
            else -> android.widget.Toast.makeText(c,
                "The update was not installed. Open More and press Check for app update to try again.",
                android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
