package com.belrarel.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.LinearLayout
import android.widget.TextView
import com.belrarel.app.stub.SchoolServer
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Attendance with the account that has no role (School Office, class teacher of 1 C and 5 A in the seed):
// class attendance counted and saved; own attendance marked by place, refused away from school.
@RunWith(RobolectricTestRunner::class)
class AttendanceTest {
    private lateinit var server: SchoolServer
    @Before fun up() { server = Kit.server() }
    @After fun down() = server.stop()

    /** The Present/Absent/Leave totals above the class list. */
    private fun counts(a: Activity) = listOf("Present", "Absent", "Leave").map { n ->
        val label = Kit.views(a.window.decorView).first { it is TextView && it.text.toString() == n }
        ((label.parent as LinearLayout).getChildAt(1) as TextView).text.toString().toInt()
    }

    @Test fun classAttendanceCountsAndSaves() {
        val a = Kit.open("9415040040", "4040")
        Kit.waitText(a, "Notifications")
        Kit.click(a, "Attendance")
        Kit.waitText(a, "Save attendance")
        assertNotNull(Kit.find(a, "Everyone is Present to start with"))
        assertEquals(listOf(3, 0, 0), counts(a))
        Kit.click(a, "Aditi Rawat absent")
        Kit.click(a, "Kabir Joshi leave")
        assertEquals(listOf(1, 1, 1), counts(a))
        Kit.click(a, "Save attendance")
        Kit.waitText(a, "Saved at")
        // The reload comes from the server and keeps the marks.
        assertEquals(listOf(1, 1, 1), counts(a))

        // 5 A is chosen while the 1 C list is still on its way; that list arriving late must not
        // join 5 A's marks, or the save would send 1 C's students with it.
        val held = CountDownLatch(1)
        val real = Api.base
        val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                if (ex.requestURI.rawQuery == "k=1C") held.await(8, TimeUnit.SECONDS)
                val c = URL(real + ex.requestURI).openConnection() as HttpURLConnection
                c.requestMethod = ex.requestMethod
                c.setRequestProperty("Authorization", ex.requestHeaders.getFirst("Authorization"))
                if (ex.requestMethod == "POST") { c.doOutput = true; c.outputStream.use { ex.requestBody.copyTo(it) } }
                val bytes = (c.errorStream ?: c.inputStream).use { it.readBytes() }
                ex.sendResponseHeaders(c.responseCode, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        Api.base = "http://127.0.0.1:${proxy.address.port}"
        a.showAtt()
        Kit.waitText(a, "Class 5 A")
        Kit.click(a, "Class 5 A")
        Kit.waitText(a, "Arjun Chauhan")
        held.countDown()
        Thread.sleep(500); Kit.idle()
        Kit.click(a, "Aarav Sharma absent")
        Kit.click(a, "Ishaan Patel leave")
        assertEquals(listOf(2, 1, 1), counts(a))
        Kit.click(a, "Save attendance")
        Kit.waitText(a, "Saved at")
        proxy.stop(0)
    }

    private val lm get() = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun placeAt(lat: Double, lng: Double) = shadowOf(lm).simulateLocation(Location("gps").apply {
        latitude = lat; longitude = lng; accuracy = 12f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

    @Test fun ownAttendanceAtSchoolAndRefusedAway() {
        val a = Kit.open("9415040040", "4040")
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        a.tab = "me"; a.showMine()
        Kit.waitText(a, "Not marked yet")
        Kit.click(a, "I've arrived")

        // The location permission is asked for. Approximate location alone is refused once, with
        // no new request, then both are granted.
        var ask = shadowOf(a).lastRequestedPermission
        assertEquals(MainActivity.REQ_LOC, ask.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in ask.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                ask.requestedPermissions.map { if (it == Manifest.permission.ACCESS_COARSE_LOCATION) 0 else -1 }.toIntArray()))
        assertEquals("Location permission is needed to mark attendance at school.", Kit.dialogText())
        assertSame(ask, shadowOf(a).lastRequestedPermission)
        Kit.click(a, "I've arrived")
        ask = shadowOf(a).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*ask.requestedPermissions)
        placeAt(26.8468, 80.9463)   // about 15 m from the school (seed: 26.8467, 80.9462, 200 m)
        a.onRequestPermissionsResult(MainActivity.REQ_LOC, ask.requestedPermissions,
            IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        Kit.waitText(a, "Arrived at")
        assertEquals("Arrival marked", ShadowToast.getTextOfLatestToast())

        // About 6 km away the server refuses the next mark with its sentence.
        placeAt(26.9000, 80.9600)
        Kit.click(a, "Going out (short break)")
        Kit.until(a) { Kit.dialogText().startsWith("You are not at school.") }
        assertTrue(Kit.dialog()!!.isShowing)
        assertNotNull(Kit.find(a, "Arrived at"))

        // A login the server no longer knows: the login form, with the location wait closed.
        Kit.dialog()!!.dismiss()
        server.stop(); server = Kit.server()
        Kit.click(a, "Going out (short break)")
        Kit.waitText(a, "Please log in again.")
        assertEquals("Checking your location…", Kit.dialogText())
        assertFalse(Kit.dialog()!!.isShowing)
    }
}
