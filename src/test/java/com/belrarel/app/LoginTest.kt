/*
 * Drives MainActivity's login form through its steps: mobile, PIN, first-time code and new PIN,
 * forgotten PIN, logout, expired session and back navigation. Each test gets a fresh, identically
 * seeded SchoolServer, whose logged codes Kit.code reads in place of a text message. pinWorks asks
 * the server directly, so a test can prove which PIN an account now has without the UI.
 */
package com.belrarel.app

import android.app.AlertDialog
import android.os.Looper
import android.widget.Button
import com.belrarel.app.stub.SchoolServer
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Logging in and out through MainActivity against the stand-in.
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: SchoolServer
    @Before fun up() { server = Kit.server() }
    @After fun down() = server.stop()

    /**
     * The mobile field is the first shown EditText; Continue then starts the check.
     */
    private fun mobile(a: MainActivity, m: String) { Kit.edits(a)[0].setText(m); Kit.click(a, "Continue") }

    private fun pinWorks(m: String, pin: String) =
        Api.call("POST", "pin", null, JSONObject().put("mobile", m).put("pin", pin)).ok

    @Test fun logInWithMobileAndPin() {
        val a = Kit.launch()
        // Nine digits are answered with the 10-digit message.
        mobile(a, "987654321")
        Kit.waitText(a, "Please enter your 10-digit mobile number.")
        mobile(a, "9000000001")
        Kit.waitText(a, "This mobile number is not registered")
        // A space inside the number is still accepted, so it is not counted as a digit.
        mobile(a, "98765 43210")
        Kit.waitText(a, "Enter your PIN")
        Kit.edits(a)[0].setText("1111"); Kit.click(a, "Log in")
        Kit.waitText(a, "That PIN is not right.")
        Kit.edits(a)[0].setText("2468"); Kit.click(a, "Log in")
        Kit.waitText(a, "Notifications")
        assertTrue(Kit.screen(a).contains("Rajesh Sharma"))
        assertEquals("home", a.tab)
    }

    @Test fun firstTimeSetUpWithCodeAndNewPin() {
        val m = "9123456780"
        val a = Kit.launch()
        mobile(a, m)
        Kit.waitText(a, "Let’s set up your PIN")
        val first = Kit.code(m)
        assertEquals(6, first.length)
        Kit.edits(a)[0].setText("123"); Kit.click(a, "Verify")
        Kit.waitText(a, "The code has 6 digits.")
        // Picks a wrong code that is sure to differ from the one sent.
        Kit.edits(a)[0].setText(if (first == "000000") "111111" else "000000"); Kit.click(a, "Verify")
        Kit.waitText(a, "That code is not right.")
        // "Send the code again" opens after a minute and sends a new code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Kit.click(a, "Send the code again")
        // The resend adds a second code to the log; Kit.code then returns that newer one.
        Kit.until(a) { Kit.codes(m).size == 2 }
        Kit.edits(a)[0].setText(Kit.code(m)); Kit.click(a, "Verify")
        Kit.waitText(a, "Create your PIN")
        // The PIN step shows two fields, new PIN and confirmation, in that order.
        val (np, cp) = Kit.edits(a)
        np.setText("12"); cp.setText("12"); Kit.click(a, "Save and log in")
        Kit.waitText(a, "The PIN must be 4 to 6 digits.")
        np.setText("4321"); cp.setText("4322"); Kit.click(a, "Save and log in")
        Kit.waitText(a, "The two PINs are not the same.")
        cp.setText("4321"); Kit.click(a, "Save and log in")
        Kit.waitText(a, "Notifications")
        assertTrue(pinWorks(m, "4321"))
    }

    @Test fun forgotPinSetsANewOne() {
        val m = "9876543210"
        val a = Kit.launch()
        mobile(a, m)
        Kit.waitText(a, "Enter your PIN")
        Kit.click(a, "Forgot PIN?")
        Kit.waitText(a, "Reset your PIN")
        Kit.edits(a)[0].setText(Kit.code(m)); Kit.click(a, "Verify")
        Kit.waitText(a, "Create your PIN")
        Kit.edits(a).forEach { it.setText("9753") }
        Kit.click(a, "Save and log in")
        Kit.waitText(a, "Notifications")
        // The reset replaces the old PIN on the server, not just on the device.
        assertFalse(pinWorks(m, "2468"))
        assertTrue(pinWorks(m, "9753"))
    }

    @Test fun logOutAndExpiredLogin() {
        val a = Kit.open("9876543210", "2468")
        Kit.waitText(a, "Notifications")
        Kit.click(a, "More")
        Kit.click(a, "Log out")
        // Log out asks for confirmation, and the positive button gives it.
        Kit.dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Kit.idle()
        assertTrue(Kit.screen(a).contains("Welcome"))
        // The stored token is cleared along with the screen.
        assertEquals(null, Store.token(a))

        // The next account through the form starts its Home afresh: with the server gone after its
        // PIN reply, Home offers "Try again" and shows nothing of the last account.
        mobile(a, "9450012345")
        Kit.waitText(a, "Enter your PIN")
        Kit.edits(a)[0].setText("8642")
        // Clicked without Kit.click's idle, so the PIN reply is still pending when the server is
        // stopped below.
        Kit.views(a.window.decorView).single { it is Button && it.text.toString() == "Log in" }.performClick()
        val end = System.currentTimeMillis() + 8000   // the reply is posted, not yet run
        // Waits for the worker to post its reply to the main looper; isIdle turns false once
        // something is queued.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        // Stopping before the reply runs means the Home load that the reply starts finds no
        // server.
        server.stop(); Kit.idle()
        Kit.waitText(a, "Try again")
        assertFalse(Kit.screen(a).contains("Sharma"))
        // A new server for the rest of the test, which @After then stops.
        server = Kit.server()

        // A stored login the server no longer knows leads back to the login form.
        Store.login(a, "expired-token", "Rajesh Sharma"); Me.save(a, false, false, "RS", true)
        val b = Kit.launch()
        Kit.waitText(b, "Please log in again.")
        assertEquals(null, Store.token(b))
    }

    @Test fun backStepsToLoginFormAndTabsToHome() {
        val a = Kit.launch()
        mobile(a, "9876543210")
        Kit.waitText(a, "Enter your PIN")
        // Back from the PIN step returns to the mobile step instead of leaving the activity.
        a.onBackPressed()
        assertTrue(Kit.screen(a).contains("Welcome"))

        val b = Kit.open("9876543210", "2468")
        Kit.waitText(b, "Notifications")
        Kit.click(b, "Children")
        assertEquals("kids", b.tab)
        // Back from another tab returns to home rather than finishing the activity.
        b.onBackPressed()
        assertEquals("home", b.tab)
        Kit.waitText(b, "Notifications")
    }

    @Test fun staffAccountSeesTheNotice() {
        val a = Kit.launch()
        mobile(a, "9839011031")
        Kit.waitText(a, "Enter your PIN")
        Kit.edits(a)[0].setText("3131"); Kit.click(a, "Log in")
        // This account's PIN is accepted, but it gets a notice instead of Home, with its own Log
        // out button.
        Kit.waitText(a, "This app is for parents.")
        Kit.click(a, "Log out")
        Kit.dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Kit.idle()
        assertTrue(Kit.screen(a).contains("Welcome"))
        assertNotEquals(null, Kit.find(a, "Continue"))
    }
}
