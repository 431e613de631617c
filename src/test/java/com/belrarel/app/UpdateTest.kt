/*
 * Tests Updater's check, offer and install flow, and UpdateReceiver's handling of install results.
 * Each update test starts a SchoolServer from a seed, optionally with an update entry naming a
 * version code, name and file, then logs in and opens More. A real APK is built with aapt so the
 * sha and package checks run on genuine bytes. Robolectric's PackageInstaller shadow records the
 * committed session, and the receiver is driven by hand-made broadcasts.
 */
package com.belrarel.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.belrarel.app.stub.SchoolServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// The app update through Updater against the stand-in, and UpdateReceiver.
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: SchoolServer? = null
    @After fun down() { server?.stop() }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun more(seed: JSONObject): MainActivity {
        server = Kit.server(seed)
        val a = Kit.open("9876543210", "2468")
        Kit.waitText(a, "Notifications")
        Kit.click(a, "More")
        return a
    }

    /**
     * Polled because the offer can come from a check running in the background.
     */
    private fun offered(a: MainActivity) =
        Kit.until(a) { Kit.dialog()?.isShowing == true && shadowOf(Kit.dialog()).title == "Update ready" }

    /** Runs [block] and waits for the worker threads it started, then for their replies. */
    private fun settle(block: () -> Unit) {
        // Thread sets are compared before and after the block. Only new threads with the default
        // Thread- name prefix are joined, up to 8 s each.
        val before = Thread.getAllStackTraces().keys
        block()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(8000) }
        // Then the looper runs the replies those threads posted.
        Kit.idle()
    }

    @Test fun noNewerVersionSaysSo() {
        val a = more(SchoolServer.seed())
        Kit.click(a, "Check for app update")
        Kit.until(a) { ShadowToast.getTextOfLatestToast() == "This is the newest version." }
    }

    @Test fun newerVersionLaterThenInstall() {
        // version code 2 of this app, built from its own manifest and resources
        val apk = File(tmp.root, "lucent-bloom-2.apk")
        // Version code 2 and name 1.1 match the update entry seeded below; the process output goes
        // straight to the test's output.
        val aapt = ProcessBuilder("aapt", "package", "-f", "--replace-version", "--version-code", "2",
            "--version-name", "1.1", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        // The full bytes are kept so the file can be restored after it is cut short.
        val bytes = apk.readBytes()
        val a = more(SchoolServer.seed().put("update",
            JSONObject().put("code", 2).put("name", "1.1").put("file", apk.absolutePath)))

        // the check on opening offers it; "Later" holds for this version on the next automatic check
        offered(a)
        assertTrue(Kit.dialogText().contains("Version 1.1"))
        Kit.dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); Kit.idle()
        // Resetting checked to 0 lets the automatic check go ahead, so only the Later choice can
        // keep the dialog away.
        app.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putLong("checked", 0).commit()
        val shown = ShadowDialog.getShownDialogs().size
        // false marks an automatic check; no new dialog afterwards shows Later is remembered for
        // this version.
        settle { Updater.check(a, false) }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        // asked from More it is offered again; a file that changed after its sha was given is refused
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val installer = app.packageManager.packageInstaller
        Kit.click(a, "Check for app update")
        offered(a)
        // Half the file no longer matches the sha the server gave, so the download is refused and
        // no session is opened.
        apk.writeBytes(bytes.copyOf(bytes.size / 2))
        Kit.dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Kit.until(a) { Kit.dialogText() == "The downloaded file is not complete. Please try again." }
        assertTrue(installer.allSessions.isEmpty())

        // the whole file passes the sha and package checks and its install session is committed
        apk.writeBytes(bytes)
        Kit.click(a, "Check for app update")
        offered(a)
        // the worker is waited for, so its commit's broadcast is delivered within this test
        settle { Kit.dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Kit.idle() }
        // The commit's status broadcast is addressed to UpdateReceiver.
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == UpdateReceiver::class.java.name })
        // Exactly one session, for this app's own package.
        assertEquals("com.belrarel.app", installer.allSessions.single().appPackageName)
        assertEquals("Installing… If the phone asks, press Update.", Kit.dialogText())
    }

    @Test fun receiverAsksTheUserOrSaysToRetry() {
        // Sends a status broadcast shaped like the installer's, then idles so the receiver runs.
        fun send(status: Int, extra: Intent? = null) {
            app.sendBroadcast(Intent(app, UpdateReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, extra))
            Kit.idle()
        }
        // the installer needs the user: its own screen is started
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action carries the system's confirm intent in EXTRA_INTENT.
        send(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // NEW_TASK is needed because the receiver starts it from a non-activity context.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // installed: nothing to say
        send(PackageInstaller.STATUS_SUCCESS)
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        // failed: the way to retry
        send(PackageInstaller.STATUS_FAILURE)
        assertEquals("The update was not installed. Open More and press Check for app update to try again.",
            ShadowToast.getTextOfLatestToast())
    }
}
