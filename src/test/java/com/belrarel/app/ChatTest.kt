/*
 * Drives the chat screens end to end. Each test logs in through Kit, opens MainActivity, taps Chat
 * and builds the ChatActivity that tap started from its recorded intent. A fresh SchoolServer
 * starts before each test and stops after it, so messages sent in one test never carry into the
 * next. The parent test checks unread badges per thread row, message order and the Home card's
 * count after a poll. The office test walks the classes, a roster and a class-wide message, then
 * finds that message in one parent's thread.
 */
package com.belrarel.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.belrarel.app.stub.SchoolServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Chat through MainActivity → ChatActivity, for a parent and for the school office.
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Reassigned in up before every test; Kit.server also points Api.base at this instance's port.
     */
    private lateinit var server: SchoolServer
    @Before fun up() { server = Kit.server() }
    @After fun down() = server.stop()

    /** The texts of the tappable row that shows [name]. */
    private fun row(a: Activity, name: String): List<String> {
        var v: View? = Kit.find(a, name)
        // Climbs from the matched label to the first ancestor with a click listener, so the whole
        // row is read, including the unread badge beside the name. If no ancestor is clickable, v
        // ends null and the row is empty.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        return Kit.views(v ?: return emptyList()).filterIsInstance<TextView>().map { it.text.toString() }
    }

    /** A shown text that is exactly [t] (the Home chat card, not the "● …" notification). */
    private fun shown(a: Activity, t: String) =
        Kit.views(a.window.decorView).any { it.isShown && it is TextView && it.text.toString() == t }

    /** Sends [text] from the open thread and waits for it to come back in the reloaded messages. */
    private fun send(c: Activity, text: String) {
        // Only the first shown EditText is used, so the open thread's message box must be its
        // first shown field.
        Kit.edits(c)[0].setText(text); Kit.click(c, "Send")
        // Both conditions are needed. A cleared box alone can hold before the reload arrives. The
        // text alone would also match the box itself, since find looks inside EditText contents
        // too.
        Kit.until(c) { Kit.edits(c)[0].text.isEmpty() && Kit.find(c, text) != null }
    }

    @Test fun parentReadsAndWritesToATeacher() {
        val a = Kit.open("9876543210", "2468")
        Kit.until(a) { shown(a, "2 new messages") }
        Kit.click(a, "Chat")
        val c = Kit.next(a)
        Kit.waitText(c, "Anil Kumar Mishra")
        assertTrue("1" in row(c, "Anil Kumar Mishra"))
        assertTrue("1" in row(c, "School office"))

        Kit.click(c, "Anil Kumar Mishra")
        Kit.waitText(c, "Thank you. He has shown it to me.")
        // Kit.screen joins texts in view-tree order, so comparing indexOf values compares the
        // on-screen order of the two messages.
        assertTrue(Kit.screen(c).indexOf("Aarav did not bring") < Kit.screen(c).indexOf("Thank you."))
        send(c, "Noted, thank you.")

        c.onBackPressed()
        // The thread list reloads on return. The teacher row's preview becomes the sent text and
        // its badge clears, while the office row keeps its count.
        Kit.until(c) { "Noted, thank you." in row(c, "Anil Kumar Mishra") }
        assertFalse("1" in row(c, "Anil Kumar Mishra"))
        assertTrue("1" in row(c, "School office"))
        // The next poll of the unread count (every 20 s) brings the Home card down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        Kit.until(a) { shown(a, "1 new message") }
    }

    @Test fun officeWritesToAClassAndToParents() {
        val a = Kit.open("9415040040", "4040")
        Kit.waitText(a, "Notifications")
        Kit.click(a, "Chat")
        val c = Kit.next(a)
        // An unread message from a parent opens the Messages tab first.
        Kit.waitText(c, "Messages from parents")
        Kit.click(c, "Classes")
        Kit.waitText(c, "Class 1 C")
        Kit.click(c, "Message the whole class") // Class 1 C: no parent has an account
        // The refusal comes as an AlertDialog instead of a thread opening; it is dismissed before
        // the next class is tapped.
        assertEquals("No parent of this class has an account yet.", Kit.dialogText())
        Kit.dialog()!!.dismiss()

        Kit.click(c, "Class 5 A")
        Kit.waitText(c, "Riya Singh")
        assertTrue(Kit.screen(c).contains("No parent account yet"))
        Kit.click(c, "Ishaan Patel")
        Kit.waitText(c, "bus stop be changed")
        c.onBackPressed() // back to the roster
        // The label carries the count of parents with accounts (two here), who are also the ones
        // the class message reaches.
        Kit.waitText(c, "Message the whole class  ·  2 parents")
        Kit.click(c, "Message the whole class  ·  2 parents")
        Kit.waitText(c, "School will close at 12:30 PM")
        send(c, "Sports day is on Monday.")

        // The class message lands in the thread of each parent with an account.
        c.onBackPressed()
        Kit.click(c, "Messages")
        Kit.waitText(c, "Aarav Sharma")
        Kit.click(c, "Aarav Sharma")
        Kit.waitText(c, "The fee for the third quarter")
        assertTrue(Kit.screen(c).contains("Sports day is on Monday."))
    }
}
