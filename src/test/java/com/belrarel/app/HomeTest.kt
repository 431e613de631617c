/*
 * Checks Home and the children tab of MainActivity after logging in with seeded accounts, against
 * a fresh SchoolServer per test. Taps on Home actions are judged by the class of the next activity
 * Robolectric records as started, without building it. Staff taps are judged by MainActivity's tab
 * field instead.
 */
package com.belrarel.app

import com.belrarel.app.stub.SchoolServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Home and My children, through MainActivity against the stand-in.
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var server: SchoolServer
    @Before fun up() { server = Kit.server() }
    @After fun down() = server.stop()

    /**
     * Takes the next started intent out of the shadow's record, so each loop pass sees only what
     * its own tap started; null when nothing was started.
     */
    private fun started(a: MainActivity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test fun homeShowsTheAccountsNotesAndTheirActionsOpenScreens() {
        val a = Kit.open("9876543210", "2468")
        Kit.waitText(a, "Notifications")
        val s = Kit.screen(a)
        // Passing s as the message prints the whole screen text when the check fails.
        assertTrue(s, s.contains("Good") && s.contains("Rajesh Sharma") && s.contains("Aarav: "))
        assertTrue(s, s.contains("Homework for Aarav") && s.contains("2 new messages"))
        for ((label, screen) in listOf("See homework" to HomeworkActivity::class, "See office tests" to HomeworkActivity::class,
                "Open chat" to ChatActivity::class, "Track the bus" to WebActivity::class)) {
            Kit.click(a, label)
            assertEquals(label, screen.java.name, started(a))
        }

        // Staff-side notes lead to the attendance tab, with the class chosen.
        val o = Kit.open("9415040040", "4040")
        Kit.waitText(o, "Take attendance")
        Kit.click(o, "Take attendance")
        // A staff note switches the tab inside MainActivity instead of starting another screen.
        assertEquals("att", o.tab)
        Kit.waitText(o, "Class attendance")
    }

    @Test fun emptyHomeAndFailedHome() {
        val a = Kit.open("9988776655", "1357")
        Kit.waitText(a, "All done for now")

        // The login is stored while the server is still up, and the server stops before launch, so
        // Home's first load fails.
        Kit.login("9876543210", "2468")
        server.stop()
        val b = Kit.launch()
        Kit.waitText(b, "Could not reach the school")
        assertNotNull(Kit.find(b, "Try again"))
    }

    @Test fun childrenCardsWithAttendanceHomeworkAndAcademics() {
        val a = Kit.open("9876543210", "2468")
        Kit.waitText(a, "Notifications")
        Kit.click(a, "Children")
        Kit.waitText(a, "Ananya Sharma")
        val s = Kit.screen(a)
        assertTrue(s, s.contains("Aarav Sharma") && s.contains("Today: Present") && s.contains("Exercise 4.2"))
        Kit.click(a, "Academics – homework and tests")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(HomeworkActivity::class.java.name, i.component?.className)
        // The academics shortcut passes the chosen child's seeded id in the sel extra.
        assertEquals("S101", i.getStringExtra("sel"))
    }
}
