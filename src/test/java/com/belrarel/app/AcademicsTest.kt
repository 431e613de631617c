package com.belrarel.app

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belrarel.app.stub.SchoolServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Academics for a parent, from MainActivity, and Academics as staff, against the stand-in.
@RunWith(RobolectricTestRunner::class)
class AcademicsTest {
    private lateinit var server: SchoolServer
    @Before fun up() { server = Kit.server() }
    @After fun down() = server.stop()

    private fun tv(a: android.app.Activity, text: String) = Kit.find(a, text) as TextView

    /** The count beside OFFICE TESTS, or null when there is none. */
    private fun badge(a: android.app.Activity): String? {
        val row = tv(a, "OFFICE TESTS").parent as ViewGroup
        return if (row.childCount > 1) (row.getChildAt(1) as TextView).text.toString() else null
    }

    @Test fun parentSeesHomeworkTestsAndResults() {
        val m = Kit.open("9876543210", "2468")
        Kit.waitText(m, "Notifications")
        Kit.click(m, "More"); Kit.click(m, "Academics")
        val a = Kit.next(m)
        // Aarav (5 A), today: homework, books to bring, the test tomorrow
        Kit.waitText(a, "Exercise 4.2")
        Kit.find(a, "Bring tomorrow: Maths notebook, Geometry box")!!
        Kit.find(a, "Books and notebooks to bring tomorrow")!!
        Kit.find(a, "Test tomorrow: Maths")!!
        // classwork, and back to homework
        Kit.click(a, "See what was done in class")
        Kit.waitText(a, "Parts of a plant")
        assertNull(Kit.find(a, "Exercise 4.2"))
        a.onBackPressed()
        Kit.waitText(a, "Exercise 4.2")
        // the day before
        Kit.click(a, "Day before")
        Kit.waitText(a, "Kabir ke Dohe")
        assertNull(Kit.find(a, "Exercise 4.2"))

        // the other child's chip is chosen at once, then her work of that day loads
        tv(a, "Ananya").performClick()
        assertEquals(Color.WHITE, tv(a, "Ananya").currentTextColor)
        assertNotEquals(Color.WHITE, tv(a, "Aarav").currentTextColor)
        Kit.waitText(a, "Exercise 3.3")
        assertNull(Kit.find(a, "Kabir ke Dohe"))

        // office tests: the unseen badge clears once they are shown
        assertEquals("2", badge(a))
        Kit.click(a, "OFFICE TESTS")
        Kit.waitText(a, "Chemical reactions and equations")
        Kit.find(a, "Chapter 2: Federalism")!!
        assertNull(badge(a))
        assertNull(Kit.find(a, "Mark as completed"))

        // results: the tile opens the result, its report, and back
        Kit.click(a, "Results")
        Kit.click(a, "tap to see marks")
        Kit.waitText(a, "34 / 40")
        Kit.find(a, "Very good")!!
        Kit.click(a, "View test report")
        Kit.waitText(a, "Test report")
        Kit.find(a, "Class average")!!
        Kit.find(a, "Very neat work. Keep it up.")!!
        a.onBackPressed()
        assertNull(Kit.find(a, "Test report"))
        Kit.find(a, "34 / 40")!!

        // a reply is picked, confirmed, and then fixed
        Kit.click(a, "Be strict")
        Kit.find(a, "We request the teacher to be strict")!!
        Kit.click(a, "Confirm")
        Kit.waitText(a, "Sent to the teacher. It cannot be changed now.")
        assertEquals("✓ Be strict", tv(a, "Be strict").text.toString())
        for (c in listOf("No need", "Normal action", "Be strict")) assertFalse(tv(a, c).hasOnClickListeners())
        assertNull(Kit.find(a, "Confirm"))
    }

    private fun staffScreen(vararg extras: Pair<String, Any>): HomeworkActivity {
        Kit.login("9415040040", "4040")
        val i = Intent(RuntimeEnvironment.getApplication(), HomeworkActivity::class.java).putExtra("as", "staff")
        for ((k, v) in extras) if (v is Boolean) i.putExtra(k, v) else i.putExtra(k, v.toString())
        return Robolectric.buildActivity(HomeworkActivity::class.java, i).setup().get()
    }

    @Test fun staffDiaryBoxAndUpcomingTestGetsADate() {
        // the homework page of the office's first class, with its diary box
        val h = staffScreen()
        Kit.waitText(h, "Write A to Z")
        Kit.find(h, "Add today's work")!!
        Kit.waitText(h, "Another subject")
        Kit.find(h, "Sent  ·  Change")!!

        val a = staffScreen("tab" to "tests", "only_tests" to true)
        Kit.waitText(a, "No upcoming test yet.")
        Kit.find(a, "No test date has been assigned yet.")!!
        // add an upcoming test: subject, then what it follows
        Kit.click(a, "+  Add an upcoming test")
        val subjects = shadowOf(Kit.dialog()).items.map { it.toString() }
        shadowOf(Kit.dialog()).clickOnItem(subjects.indexOf("Hindi"))
        Kit.idle()
        val d = Kit.dialog()!!
        Kit.views(d.window!!.decorView).filterIsInstance<EditText>().single().setText("Revision of Lesson 2")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Kit.waitText(a, "Revision of Lesson 2")
        assertNull(Kit.find(a, "No upcoming test yet."))
        Kit.find(a, "Test will be held after")!!

        // mark it completed: the date picker starts on tomorrow, which is taken
        Kit.click(a, "Mark as completed and assign the test date")
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        Kit.waitText(a, "No upcoming test yet.")
        assertNull(Kit.find(a, "No test date has been assigned yet."))
        Kit.find(a, "Tomorrow")!!
        Kit.find(a, "Revision of Lesson 2")!!

        // results of another class, as cards with the class named
        Kit.click(a, "Class 5 A")
        Kit.waitText(a, "Chapter 7: Food and digestion")
        Kit.click(a, "Results")
        Kit.waitText(a, "Lessons 3 and 4")
        Kit.find(a, "Class 5 A  ·  20 marks")!!
        assertNull(Kit.find(a, "View test report"))
    }
}
