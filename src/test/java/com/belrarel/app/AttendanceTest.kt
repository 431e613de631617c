package com.belrarel.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.LinearLayout
import android.widget.TextView
import com.belrarel.app.stub.SchoolServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// J14 with the account that has no role (School Office, class teacher of 1 C and 5 A in the seed):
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

        // The location permission is asked for, then granted.
        val ask = shadowOf(a).lastRequestedPermission
        assertEquals(MainActivity.REQ_LOC, ask.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in ask.requestedPermissions)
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
    }
}
