/*
 * Shared helpers that run the app under Robolectric against a local SchoolServer and operate its
 * screens by visible text. server() starts the server with its output captured in log, and codes()
 * later reads sent codes back from that log. login() stores a session the way the app does.
 * launch, open and next build activities. until() pumps the main looper while worker threads
 * finish, and find, click and screen walk the view tree.
 */
package com.belrarel.app

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belrarel.app.stub.SchoolServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// Test helpers: the stand-in server on a free port, and the app's screens driven by their texts.
object Kit {
    /**
     * Shared by all tests and reset by every server() call, so codes from an earlier test are
     * never read.
     */
    val log = ByteArrayOutputStream()

    /** Starts the school-server stand-in on a free port and points the app at it. */
    fun server(seed: JSONObject = SchoolServer.seed()): SchoolServer {
        log.reset()
        // Port 0 lets the server pick a free port, and Api.base is then set so every app call
        // reaches it. The autoflushing PrintStream puts each line into log as soon as it is
        // written.
        val s = SchoolServer(seed, PrintStream(log, true)).start(0)
        Api.base = "http://127.0.0.1:${s.port}"
        return s
    }

    /** The 6-digit codes the server sent to this mobile, oldest first. */
    fun codes(mobile: String) = Regex("$mobile\\D*(\\d{6})").findAll(log.toString()).map { it.groupValues[1] }.toList()

    /**
     * The latest code wins, since a resend appends a new one to the log; empty when none was sent.
     */
    fun code(mobile: String) = codes(mobile).lastOrNull() ?: ""

    /** Stores a login made through the server's pin call, as finishLogin does. */
    fun login(mobile: String, pin: String) {
        val ctx = RuntimeEnvironment.getApplication()
        // Calls the pin endpoint directly, so a test starts logged in without driving the form.
        val r = Api.call("POST", "pin", null, JSONObject().put("mobile", mobile).put("pin", pin))
        Store.login(ctx, r.json.getString("token"), r.json.optString("name"))
        // Missing fields read as false or an empty string through the opt getters.
        Me.save(ctx, r.json.optBoolean("staff"), r.json.optBoolean("driver"), r.json.optString("initials"), r.json.optBoolean("parent"))
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Logs in and opens MainActivity as the app starts it. */
    fun open(mobile: String, pin: String): MainActivity { login(mobile, pin); return launch() }

    /** Builds the activity that [a] started last. */
    fun next(a: Activity): Activity {
        // fail throws, so the run block never actually yields its null; it only fits the elvis.
        val i = shadowOf(a).nextStartedActivity ?: run { fail("nothing started"); null }
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(i!!.component!!.className) as Class<Activity>, i).setup().get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [cond] holds; the app's calls run on worker threads. */
    fun until(a: Activity, cond: () -> Boolean) {
        // Eight seconds of wall time, not looper time: worker threads run in real time, while the
        // looper only advances when idled here.
        val end = System.currentTimeMillis() + 8000
        while (true) {
            idle()
            if (cond()) return
            // On timeout the visible text goes into the failure, to show where the screen stopped.
            if (System.currentTimeMillis() > end) fail("timed out; screen:\n" + screen(a))
            Thread.sleep(10)
        }
    }

    fun waitText(a: Activity, text: String) = until(a) { find(a, text) != null }

    /**
     * Depth-first with each parent before its children, so lists and joined text follow layout
     * order.
     */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun screen(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>()
        .filter { it.isShown }.joinToString("\n") { it.text.toString() }

    /** The shown view whose text contains [text], or whose description is [text]. */
    fun find(a: Activity, text: String): View? = views(a.window.decorView).firstOrNull {
        // Text matches by substring but descriptions only exactly. The first match in tree order
        // wins, so a short text can hit a longer label first.
        it.isShown && ((it is TextView && it.text.toString().contains(text)) || it.contentDescription?.toString() == text)
    }

    /** Taps the view with [text], or its nearest clickable parent. */
    fun click(a: Activity, text: String) {
        var v: View? = find(a, text) ?: run { fail("no \"$text\" on screen:\n" + screen(a)); null }
        // The click goes to the row or button that holds the listener, not to an inner label.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        // Idles so that whatever the click posted runs before the caller looks at the screen.
        idle()
    }

    fun edits(a: Activity) = views(a.window.decorView).filterIsInstance<EditText>().filter { it.isShown }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Empty when there is no dialog or it has no message.
     */
    fun dialogText(): String = dialog()?.let { shadowOf(it).message?.toString() } ?: ""
}
