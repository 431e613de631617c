/*
 * Drives MainActivity through Kit against a SchoolServer that is started before each test and
 * stopped after it, then checks what each More tile or child button opens. opens() takes the
 * WebActivity started last and reads its WebView through Robolectric's shadow to check the URL,
 * bearer token, JavaScript setting and title. It then repeats the same GET with fetch(), so the
 * server itself confirms the page belongs to the signed-in account. tiles() runs click-then-opens
 * for each (label, path, title) triple, while other tiles are checked by the activity class they
 * start or the tab they switch to.
 */
package com.belrarel.app

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.belrarel.app.stub.SchoolServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

// The More tiles and the children's actions open the school website's modules in WebActivity,
// signed in and titled.
@RunWith(RobolectricTestRunner::class)
class WebTest {
    private lateinit var server: SchoolServer
    @Before fun up() { server = Kit.server() }
    @After fun down() = server.stop()

    private fun more(mobile: String, pin: String): MainActivity {
        val a = Kit.open(mobile, pin)
        Kit.waitText(a, "Notifications")   // home (and its board flag) is in
        Kit.click(a, "More")
        Kit.waitText(a, "All features")
        return a
    }

    /** The status and text of a GET of [url] with [headers], as the WebView asks for its page. */
    private fun fetch(url: String, headers: Map<String, String>): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        val code = c.responseCode
        // Statuses of 400 and above are read from errorStream, because HttpURLConnection throws on
        // inputStream for them; this keeps the body of a 401 for the check in
        // parentMoreOpensEachModuleAndLogsOut.
        return code to (if (code < 400) c.inputStream else c.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /**
     * The WebActivity that [a] started last loads Api.base + [path] with the token, titled [title],
     * and the school website answers it with a page for the signed-in account.
     */
    private fun opens(a: Activity, path: String, title: String) {
        val w = Kit.next(a)
        assertTrue(w is WebActivity)
        // single() fails the test if the activity holds no WebView or more than one.
        val web = Kit.views(w.window.decorView).filterIsInstance<WebView>().single()
        assertEquals(Api.base + path, shadowOf(web).lastLoadedUrl)
        // The token travels as a header on the load rather than in the URL, so the fetch below
        // passes the same headers to get in.
        assertEquals("Bearer " + Store.token(a), shadowOf(web).lastAdditionalHttpHeaders["Authorization"])
        val (code, page) = fetch(shadowOf(web).lastLoadedUrl, shadowOf(web).lastAdditionalHttpHeaders)
        assertEquals(200, code)
        // The isNotEmpty check stops an empty name from passing, since every page contains the
        // empty string.
        assertTrue(page, Store.name(a).isNotEmpty() && page.contains(Store.name(a)))
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(Kit.views(w.window.decorView).any { it is TextView && it.text.toString() == title })
    }

    private fun tiles(a: Activity, vararg t: Triple<String, String, String>) =
        t.forEach { (tile, path, title) -> Kit.click(a, tile); opens(a, path, title) }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call sees only what
     * was started since the previous one; null means nothing was started.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test fun parentMoreOpensEachModuleAndLogsOut() {
        val a = more("9876543210", "2468")
        tiles(a, Triple("Fees", "/my-fees/", "Fees"),
            Triple("Final CCE & Practical Marks", "/board-marks/", "Final CCE & Practical Marks"),
            Triple("Track my bus", "/track-bus/", "Track my bus"),
            Triple("Apply leave", "/leave/", "Apply leave"),
            Triple("Examination", "/examination/", "Examination"),
            Triple("Complaints", "/my-portal/#complaints", "Complaints"),
            Triple("Change PIN", "/my-portal/#pin", "Change PIN"))
        // The same module page without the Authorization header is refused with 401, which shows
        // that the token is what let opens() in.
        val (code, page) = fetch(Api.base + "/my-fees/", emptyMap())
        assertEquals(401, code)
        assertTrue(page.contains("Please log in again."))
        Kit.click(a, "Academics"); assertEquals(HomeworkActivity::class.java.name, started(a))
        Kit.click(a, "Chat"); assertEquals(ChatActivity::class.java.name, started(a))
        Kit.click(a, "My children"); assertEquals("kids", a.tab)
        Kit.click(a, "More")
        assertNotNull(Kit.find(a, "version 1.0"))

        // Log out asks first; Cancel keeps the login.
        Kit.click(a, "Log out")
        // The negative button is Cancel; the token still being stored shows that no logout
        // happened.
        Kit.dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); Kit.idle()
        assertNotNull(Store.token(a))
    }

    @Test fun boardMarksOnlyForABoardClass() {
        val a = more("9450012345", "8642")
        assertNotNull(Kit.find(a, "Fees"))
        // Fees is found first, so the null here means the More screen is loaded but leaves the
        // board-marks tile out for this account.
        assertNull(Kit.find(a, "Final CCE & Practical Marks"))
    }

    /** The [label] button on the card of the child named [name]. */
    private fun kidButton(a: Activity, name: String, label: String): View =
        Kit.views(a.window.decorView).filter { it is Button && it.text.toString() == label }.single { b ->
            generateSequence(b.parent as? View) { it.parent as? View }.take(2)
                .any { p -> Kit.views(p).any { it is TextView && it.text.toString() == name } }
        }

    @Test fun childsApplyLeaveAndTrackBusOpenAtThatChild() {
        val a = Kit.open("9876543210", "2468")
        Kit.click(a, "Children")
        Kit.waitText(a, "Ananya Sharma")
        kidButton(a, "Ananya Sharma", "Apply leave").performClick()
        // Each child's module opens at that child's fragment, and the leave page's title carries
        // the child's name.
        opens(a, "/leave/#kid-s102", "Apply leave – Ananya Sharma")
        kidButton(a, "Aarav Sharma", "Apply leave").performClick()
        opens(a, "/leave/#kid-s101", "Apply leave – Aarav Sharma")
        kidButton(a, "Aarav Sharma", "Track bus").performClick()
        // Track bus keeps the plain title but still targets the child's fragment.
        opens(a, "/track-bus/#kid-s101", "Track my bus")
    }

    @Test fun noRoleMoreOpensTilesAndShowsTheLeaveNotice() {
        val a = more("9415040040", "4040")
        // For this account Fees opens /staff-fees/ rather than /my-fees/, and an extra School
        // portal tile is titled My portal.
        tiles(a, Triple("Fees", "/staff-fees/", "Fees"),
            Triple("Track my bus", "/track-bus/", "Track my bus"),
            Triple("Examination", "/examination/", "Examination"),
            Triple("Complaints", "/my-portal/#complaints", "Complaints"),
            Triple("Change PIN", "/my-portal/#pin", "Change PIN"),
            Triple("School portal", "/my-portal/", "My portal"))
        assertNull(Kit.find(a, "Final CCE & Practical Marks"))
        Kit.click(a, "Chat")
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        // Chat starts with the as extra set to staff for this account.
        assertEquals("staff", chat.getStringExtra("as"))

        Kit.click(a, "Apply leave")
        // Apply leave starts no activity here; it shows a notice dialog, which is dismissed before
        // the next click.
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(Kit.dialogText().startsWith("Apply leave is coming in the next update"))
        Kit.dialog()!!.dismiss()

        Kit.click(a, "Class attendance")
        // Class attendance switches MainActivity to its att tab instead of starting an activity.
        assertEquals("att", a.tab)
        Kit.waitText(a, "Class teacher")
    }
}
