/*
 * Decides whether to offer an update, then downloads, checks and installs it. check queries the
 * server on a background thread and compares the returned version code with the installed one from
 * mine. Before showing a dialog it applies the three-hour and twelve-hour waits kept in the update
 * preferences. Accepting calls start, which first makes sure the app may install packages, then
 * downloads to the cache directory while hashing, verifies the archive and streams it into a
 * PackageInstaller session. The busy flag is raised in start and lowered on the UI thread when the
 * worker ends, so check does nothing while an update is under way.
 */
package com.belrarel.app

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

// Checks the server for a newer version of the app and, when the user agrees, downloads it and
// installs it through a package installer session.
object Updater {

    const val ON = true

    /**
     * All wait state lives in this one private preferences file, under the keys checked,
     * later_code and later_till.
     */
    private fun p(c: Context) = c.getSharedPreferences("update", Context.MODE_PRIVATE)
    /**
     * Written only on the UI thread: set in start and cleared in the worker's final runOnUiThread
     * block.
     */
    private var busy = false

    /**
     * Returns 0 if the lookup throws, so any positive code from the server then counts as newer.
     */
    private fun mine(c: Context): Int =
        try {
            val pi = c.packageManager.getPackageInfo(c.packageName, 0)
            @Suppress("DEPRECATION") pi.versionCode
        } catch (e: Exception) { 0 }

    private fun appName(c: Context): String =
        try { c.packageManager.getApplicationLabel(c.applicationInfo).toString() } catch (e: Exception) { "Lucent Bloom" }

    // Looks for an update; "asked" means the user asked for the check and wants to hear the result.
    fun check(a: Activity, asked: Boolean) {
        // Returns silently even when the user asked, because a download or install is already
        // running.
        if (busy) return
        // at most every three hours, unless the user asked
        val now = System.currentTimeMillis()
        // Example: an automatic check 2.5 hours after the last one is 9,000,000 ms, below
        // 10,800,000, so it is skipped; a check the user asked for always goes on.
        if (!asked && now - p(a).getLong("checked", 0) < 3 * 3600_000L) return
        // The time is stored before the request, so a failed request still starts a new three-hour
        // wait.
        p(a).edit().putLong("checked", now).apply()

        Thread {
            val res = Api.call("GET", "update?app=play", null)
            a.runOnUiThread {
                // The activity may have closed while the request ran, and showing a dialog on it
                // then would fail.
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                if (!res.ok) {
                    if (asked) Toast.makeText(a, "Could not check for an update. Please check the internet and try again.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                val code = res.json.optInt("code")
                val name = res.json.optString("name")
                val url  = res.json.optString("url")
                val sha  = res.json.optString("sha")

                // A missing code becomes 0 and a missing url an empty string, so an incomplete
                // reply is treated as already up to date.
                if (code <= mine(a) || url.isEmpty()) {
                    if (asked) Toast.makeText(a, "This is the newest version.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                // "Later" is respected for 12 hours for this version.
                if (!asked && p(a).getInt("later_code", 0) == code &&
                    now < p(a).getLong("later_till", 0)) return@runOnUiThread

                // Later stores this code with a deadline 43,200,000 ms ahead; a higher code from
                // the server won't match later_code and is offered at once.
                AlertDialog.Builder(a)
                    .setTitle("Update ready")
                    .setMessage("Version $name of ${appName(a)} is ready. It takes about a minute. Your login and the permissions you have given stay as they are.")
                    .setPositiveButton("Update now") { _, _ -> start(a, url, sha, code) }
                    .setNegativeButton("Later") { _, _ ->
                        p(a).edit().putInt("later_code", code)
                            .putLong("later_till", System.currentTimeMillis() + 12 * 3600_000L).apply()
                    }
                    .show()
            }
        }.start()
    }

    private fun start(a: Activity, url: String, sha: String, code: Int) {
        // The app must be allowed to install packages before it can install its own update.
        if (Build.VERSION.SDK_INT >= 26 && !a.packageManager.canRequestPackageInstalls()) {
            // No download happens in this case, so the user must come back and accept the update
            // again.
            AlertDialog.Builder(a)
                .setTitle("One step first")
                .setMessage("The phone must let ${appName(a)} install its own update. On the next screen turn on \"Allow from this source\", come back, and press Update again.")
                .setPositiveButton("Open the setting") { _, _ ->
                    try {
                        a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${a.packageName}")))
                    } catch (e: Exception) {
                        Toast.makeText(a, "Please open the phone's Settings and allow this app to install apps.", Toast.LENGTH_LONG).show()
                    }
                    // Clearing checked lets the next automatic check run right away after the user
                    // returns, instead of waiting three hours.
                    p(a).edit().putLong("checked", 0).apply()
                }
                .setNegativeButton("Later", null)
                .show()
            return
        }

        // Set before the worker starts, so a check made while this dialog is showing returns at
        // once.
        busy = true
        // Not cancelable, so the dialog stays until the worker's last step dismisses it.
        val dlg = AlertDialog.Builder(a).setTitle("Updating").setMessage("Downloading the new version…")
            .setCancelable(false).show()
        // The worker uses the application context for files and the package manager, and uses the
        // activity only to post to the UI thread.
        val appCtx = a.applicationContext
        Thread {
            var err = ""
            // The fixed name means each attempt overwrites the previous download.
            val apk = File(appCtx.cacheDir, "update.apk")
            try {
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000
                }
                // This exact message is replaced by the network message in the catch below.
                if (c.responseCode != 200) throw Exception("download")
                // contentLength is -1 when the server sends no length, which leaves total
                // non-positive and hides the percentage.
                val total = c.contentLength.toLong()
                val md = MessageDigest.getInstance("SHA-256")
                c.inputStream.use { ins ->
                    FileOutputStream(apk).use { out ->
                        val buf = ByteArray(65536); var n: Int; var got = 0L; var last = -1
                        while (ins.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); md.update(buf, 0, n); got += n
                            // Show the download progress in percent when the size is known.
                            val pct = if (total > 0) (got * 100 / total).toInt() else -1
                            // Example: total 20,000,000 and got 1,000,000 give 5. A UI update is
                            // posted only when the whole percent changes, so at most 101 times.
                            if (pct != last && pct >= 0) {
                                last = pct
                                a.runOnUiThread {
                                    // The dialog may already be gone, and any failure here is
                                    // ignored.
                                    try { dlg.setMessage("Downloading the new version… $pct%") } catch (_: Exception) {}
                                }
                            }
                        }
                    }
                }
                c.disconnect()
                // The sha, when given, catches a file that did not arrive whole.
                val got = md.digest().joinToString("") { "%02x".format(it) }
                // The digest is lowercase hex, so the comparison ignores case; an empty sha skips
                // the check.
                if (sha.isNotEmpty() && !got.equals(sha, true)) throw Exception("The downloaded file is not complete. Please try again.")

                // Only a newer version of this same package is installed.
                val info = appCtx.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
                // A file that can't be parsed gives null and is rejected the same way as a wrong
                // package or a version that is not newer.
                if (info == null || info.packageName != appCtx.packageName ||
                    (@Suppress("DEPRECATION") info.versionCode) <= mine(appCtx))
                    throw Exception("This file is not a newer version of this app.")

                a.runOnUiThread { try { dlg.setMessage("Installing… If the phone asks, press Update.") } catch (_: Exception) {} }

                // Install through a session; the result arrives at UpdateReceiver.
                val installer = appCtx.packageManager.packageInstaller
                val sp = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                sp.setAppPackageName(appCtx.packageName)
                // On Android 12 and later, ask to update without a further confirmation.
                if (Build.VERSION.SDK_INT >= 31) sp.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                // The session id is also the PendingIntent request code, so each session gets its
                // own broadcast.
                val id = installer.createSession(sp)
                val ses = installer.openSession(id)
                // A failed write abandons the session, so its staged data is not left behind.
                try {
                    // The whole file is written as one named stream and synced before the session
                    // is committed.
                    ses.openWrite("app", 0, apk.length()).use { out ->
                        apk.inputStream().use { it.copyTo(out) }
                        ses.fsync(out)
                    }
                } catch (e: Exception) { ses.abandon(); throw e }
                // On Android 12 and later the PendingIntent must be mutable so the installer can
                // add its status extras.
                val pi = PendingIntent.getBroadcast(appCtx, id,
                    Intent(appCtx, UpdateReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0))
                // commit returns right away, and the install result comes later through the
                // broadcast.
                ses.commit(pi.intentSender)
                ses.close()
            } catch (e: Exception) {
                err = e.message ?: "x"
                // Any message that doesn't end in a period becomes the network message, including
                // the download marker and the x used for a null message; the two messages thrown
                // above are shown as written.
                if (err == "download" || err == "x" || !err.endsWith(".")) err = "The update could not be downloaded. Please check the internet and try again."
            }
            a.runOnUiThread {
                // Cleared on success too, even though the install may still be running in the
                // system.
                busy = false
                if (err.isNotEmpty()) {
                    try { dlg.dismiss() } catch (_: Exception) {}
                    // The error dialog is skipped when the activity is finishing, so the message
                    // is not shown then.
                    if (!a.isFinishing) AlertDialog.Builder(a).setMessage(err).setPositiveButton("OK", null).show()
                } else {
                    // Keep the dialog up for a while as the install runs, then dismiss it.
                    a.window.decorView.postDelayed({ try { dlg.dismiss() } catch (_: Exception) {} }, 20000L)
                }
            }
        }.start()
    }
}
