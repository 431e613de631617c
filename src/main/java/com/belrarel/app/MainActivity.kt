/*
 * Builds and drives the app's single main screen entirely in code, swapping view trees under one
 * root FrameLayout instead of inflating layouts. showTab picks a screen. Each screen first calls
 * page() to clear the root and build a fresh scroll column, then fills it. Server data is fetched
 * through bg(), which runs the request on a worker thread and hands the result back on the UI
 * thread. Replies compare the shared tab field against their own screen and drop themselves if the
 * user has moved on. The fields tab, home, classSel, classMarks, chatUnread and myMarked are
 * shared by the screens and reset in finishLogin for a new account. Unread-chat polling runs only
 * between onResume and onPause.
 */
package com.belrarel.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import org.json.JSONArray
import org.json.JSONObject

/**
 * One Activity hosts the login steps, Home, attendance, children and the More grid. Chat,
 * homework, web pages and the bus screens are opened as separate activities through intents.
 */
class MainActivity : Activity() {

    /**
     * Kept in the companion so code outside this class can call markSend with an explicit owner
     * Activity.
     */
    companion object {
        /**
         * Request code for the location permission prompt; onRequestPermissionsResult only reacts
         * to results that carry this value.
         */
        const val REQ_LOC = 11

        /** Sends a mark once the place is known; Focus.flag sees the body before it goes. */
        fun markSend(owner: MainActivity, wait: AlertDialog, act: String, body: JSONObject) {
            // The wait dialog is expected to be showing already; for every code other than 401, bg
            // passes the result on to MarkSent with that dialog.
            Focus.flag(owner, body)
            // On 401 bg logs out without calling MarkSent, so the wait dialog is closed here first.
            owner.bg({ MarkRequest(owner, body)().also { if (it.code == 401) owner.runOnUiThread { wait.dismiss() } } },
                MarkSent(wait, owner, act))
        }
    }

    /**
     * Palette for the whole screen, parsed once per Activity instance; ink and red are left
     * non-private, unlike the rest, so code outside this class can reach them.
     */
    private val navy9 = Color.parseColor("#0B1A36")
    private val navy7 = Color.parseColor("#1C335E")
    private val navy5 = Color.parseColor("#2E4A7D")
    private val navy1 = Color.parseColor("#E5EAF3")
    private val gold = Color.parseColor("#D4A72C")
    private val goldL = Color.parseColor("#E6BF55")
    private val gold1 = Color.parseColor("#F8EED2")
    private val onGold = Color.parseColor("#2E2100")
    private val bgc = Color.parseColor("#F3F4F7")
    val ink = Color.parseColor("#141B2D")
    private val muted = Color.parseColor("#5A6275")
    private val line = Color.parseColor("#E1E4EB")
    val red = Color.parseColor("#A23B3B")
    private val red1 = Color.parseColor("#F7E3E3")
    private val green = Color.parseColor("#1E7A4C")
    private val green1 = Color.parseColor("#E1F2E8")
    private val amber = Color.parseColor("#8A5A00")

    /**
     * frame is the root set once in onCreate; scroll and content are replaced by every page()
     * call, so views built for an earlier page stop being shown as soon as page() runs again.
     */
    private lateinit var frame: FrameLayout
    private lateinit var scroll: ScrollView
    private lateinit var content: LinearLayout

    /**
     * Key of the screen now shown ("home", "att", "me", "kids", "more" or "setup" for the login
     * sub-steps); late network replies compare against it to decide whether they may still draw.
     */
    var tab = "home"
    /**
     * Last successful reply of the "home" call; showHome draws it at once while refreshing, and
     * showHw and showMore read fields from it, so it is null until Home has loaded once.
     */
    var home: JSONObject? = null

    // ---------- life cycle ----------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = navy9
        // frame must exist before start(), because every screen builder goes through page(), which
        // works on frame.
        frame = FrameLayout(this)
        frame.setBackgroundColor(bgc)
        setContentView(frame)
        start()
    }

    /**
     * Every return to the foreground restarts chat polling and may reload the current screen, so a
     * screen shown here must tolerate being rebuilt at any resume.
     */
    override fun onResume() {
        super.onResume()
        // Coming back to a screen with live data reloads it.
        if (Store.token(this) != null && (Me.staff(this) || Me.parent(this)) &&
            (tab == "home" || tab == "att" || tab == "kids")) showTab(tab)
        // Removing before posting keeps a single polling loop even after repeated resumes; post()
        // runs the first refresh right away, not after 20 seconds.
        chatTimer.removeCallbacks(chatTick)
        chatTimer.post(chatTick)
        Focus.sync(this)
        // Check for a newer version of the app.
        Updater.check(this, false)
    }

    /**
     * Polling stops whenever the Activity leaves the front, so no unread-count calls are made in
     * the background.
     */
    override fun onPause() {
        super.onPause()
        // chatTick reposts itself, so this removal is the only thing that ends the loop.
        chatTimer.removeCallbacks(chatTick)
    }

    /**
     * Decides the first screen from the saved login and the account flags, and runs again after
     * each successful login from finishLogin.
     */
    private fun start() {
        val tok = Store.token(this)
        // Not logged in: login. Driver only: the bus screen. Staff or driver
        // accounts without staff or parent rights: a notice. Otherwise Home.
        when {
            tok == null -> showLogin()
            !Me.staff(this) && !Me.parent(this) && Me.driver(this) -> {
                // Staff.bus may give null, in which case nothing starts; either way the driver
                // screen is drawn below, so it is what shows when the bus activity is closed.
                Staff.bus(this)?.let { startActivity(it) }
                showDriverOnly()
            }
            !Me.staff(this) && !Me.parent(this) && (Me.staffAccount(this) || Me.driverAccount(this)) ->
                showTeacherNotice()
            else -> showTab("home")
        }
    }

    // ---------- small helpers ----------

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Rounded-rectangle drawable used by cards, buttons and chips; stroke 0 means no border, and r
     * is in dp, so round(white, 22) gives a white shape with 22 dp corners, while 999 turns any
     * small view into a pill.
     */
    private fun round(fill: Int, r: Int, stroke: Int = 0, sw: Int = 1) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(r).toFloat()
        if (stroke != 0) setStroke(dp(sw), stroke)
    }

    /**
     * LinearLayout params with the top margin given in dp, while w and h are raw pixels or
     * MATCH_PARENT / WRAP_CONTENT; callers pass dp(...) themselves, and w = 0 with weight 1 makes
     * a view take the space left in a row.
     */
    private fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT,
                   h: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
                   top: Int = 0, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, h, weight).apply { topMargin = dp(top) }

    /**
     * Adds a styled TextView to parent and returns it so callers can set gravity or a click; the
     * top margin applies only when parent is a LinearLayout, otherwise the view is added with
     * default params.
     */
    private fun tv(parent: ViewGroup, t: String, size: Float = 15f, color: Int = ink,
                   bold: Boolean = false, top: Int = 0): TextView {
        val v = TextView(this)
        v.text = t; v.textSize = size; v.setTextColor(color)
        if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        v.setLineSpacing(0f, 1.15f)
        if (parent is LinearLayout) parent.addView(v, lp(top = top)) else parent.addView(v)
        return v
    }

    /**
     * Vertical LinearLayout with equal padding on all sides, added to parent like tv() adds text.
     */
    private fun vbox(parent: ViewGroup, pad: Int = 0, top: Int = 0): LinearLayout {
        val l = LinearLayout(this)
        l.orientation = LinearLayout.VERTICAL
        l.setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
        if (parent is LinearLayout) parent.addView(l, lp(top = top)) else parent.addView(l)
        return l
    }

    /**
     * White card with 22 dp corners, 18/16 dp padding and a slight elevation, appended to parent
     * with a default 12 dp gap above.
     */
    private fun card(parent: LinearLayout, top: Int = 12, fill: Int = Color.WHITE): LinearLayout {
        val l = LinearLayout(this)
        l.orientation = LinearLayout.VERTICAL
        l.background = round(fill, 22)
        l.setPadding(dp(18), dp(16), dp(18), dp(16))
        l.elevation = dp(1).toFloat()
        parent.addView(l, lp(top = top))
        return l
    }

    /**
     * Unlike lp(), h here is in dp and converted inside; several callers pass an empty onClick and
     * set the listener afterwards, because that listener has to reach the returned button itself.
     */
    private fun button(parent: LinearLayout, t: String, fill: Int, fg: Int, h: Int = 54,
                       top: Int = 12, stroke: Int = 0, size: Float = 17f, onClick: () -> Unit): Button {
        val b = Button(this)
        b.text = t; b.isAllCaps = false; b.textSize = size; b.setTextColor(fg)
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        b.background = round(fill, 18, stroke, 2)
        // Removing the state animator drops the default raised press animation, so the flat
        // rounded drawable keeps no shadow change when touched.
        b.stateListAnimator = null
        b.setOnClickListener { onClick() }
        parent.addView(b, lp(h = dp(h), top = top))
        return b
    }

    /**
     * ImageView sized size × size dp with the drawable tinted to one colour, so the same icon
     * resource serves every colour in the palette.
     */
    private fun icon(res: Int, tint: Int, size: Int = 22): ImageView {
        val v = ImageView(this)
        v.setImageResource(res)
        v.imageTintList = ColorStateList.valueOf(tint)
        v.layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        return v
    }

    // ---------- networking ----------

    fun bg(work: () -> Api.Res, done: (Api.Res) -> Unit) {
        // work() runs on a plain new thread for each call, so it must not touch views; done is
        // always called back on the UI thread.
        Thread {
            val r = work()
            runOnUiThread {
                // A reply that arrives after the Activity started finishing is dropped, and done
                // is never called.
                if (isFinishing) return@runOnUiThread
                // A 401 signs out only when a saved login was rejected.
                if (r.code == 401 && Store.token(this) != null) {
                    Store.logout(this)
                    showLogin("Please log in again.")
                    return@runOnUiThread
                }
                done(r)
            }
        }.start()
    }

    /**
     * Lets code outside this class read the saved login token through the Activity.
     */
    fun token(): String? = Store.token(this)

    // ---------- screen shell ----------

    private fun page(title: String, withNav: Boolean = true): LinearLayout {
        // The views these point at are about to be removed; nav() and renderNotes set them again,
        // and paintChat skips whichever is still null.
        chatNote = null; chatBadge = null
        frame.removeAllViews()
        val outer = LinearLayout(this)
        outer.orientation = LinearLayout.VERTICAL
        // -1, -1 are MATCH_PARENT in both directions, so the column covers the whole frame.
        frame.addView(outer, FrameLayout.LayoutParams(-1, -1))

        scroll = ScrollView(this)
        // With fill-viewport, short pages still stretch to the screen height instead of shrinking
        // to their content.
        scroll.isFillViewport = true
        // Height 0 with weight 1 gives the scroll view all the height left above the bottom
        // navigation bar.
        outer.addView(scroll, lp(h = 0, weight = 1f))

        content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        scroll.addView(content)

        // An empty title skips the standard header; showHome and the login steps pass "" and draw
        // their own header afterwards.
        if (title.isNotEmpty()) header(title)
        // Cleared before nav() runs so pages without navigation do not keep a reference to an old
        // bar.
        navBar = null
        if (withNav) outer.addView(nav(), lp())
        return content
    }

    private fun header(title: String, greet: String = "", chips: List<String> = emptyList()) {
        val h = LinearLayout(this)
        h.orientation = LinearLayout.VERTICAL
        // The gradient header has only its bottom corners rounded: cornerRadii holds x/y pairs for
        // top-left, top-right, bottom-right and bottom-left, so the four leading zeros keep the
        // top edge square.
        h.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(navy5, navy7, navy9)).apply {
            cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, dp(28).toFloat(), dp(28).toFloat(),
                dp(28).toFloat(), dp(28).toFloat())
        }
        h.setPadding(dp(22), dp(18), dp(22), dp(24))

        // top bar: brand + avatar
        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        val brand = TextView(this)
        // The role label follows parentOnly() first, so a staff account in the parent view is
        // labelled PARENT.
        val role = if (parentOnly()) "PARENT" else if (Me.staff(this)) "TEACHER" else "DRIVER"
        brand.text = "LUCENT BLOOM · $role"
        brand.textSize = 11f; brand.letterSpacing = 0.14f
        brand.setTextColor(Color.parseColor("#C9D3E6"))
        brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        bar.addView(brand, lp(w = 0, weight = 1f))
        val av = FrameLayout(this)
        val chip = TextView(this)
        chip.text = Me.initials(this); chip.gravity = Gravity.CENTER; chip.textSize = 14f
        chip.setTextColor(onGold)
        chip.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        chip.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(gold); setStroke(dp(2), goldL)
        }
        av.addView(chip, FrameLayout.LayoutParams(dp(38), dp(38)))
        // Staff get a status dot: green = marked today, red = not marked yet,
        // none = not known yet. Tap the avatar to open "My attendance".
        if (Me.staff(this) && myMarked >= 0) {
            val dot = View(this)
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (myMarked == 1) Color.parseColor("#2FB36B") else Color.parseColor("#E5484D"))
                setStroke(dp(2), Color.WHITE)
            }
            av.addView(dot, FrameLayout.LayoutParams(dp(13), dp(13),
                Gravity.END or Gravity.TOP))
        }
        // Only staff get a tappable avatar, leading to their own attendance screen.
        if (Me.staff(this)) {
            av.setOnClickListener { showTab("me") }
            av.contentDescription = "My attendance"
        }
        bar.addView(av, LinearLayout.LayoutParams(dp(40), dp(40)))
        h.addView(bar, lp())

        // With a greeting, the title shrinks from 27 to 25 sp and loses its 14 dp top gap, so
        // greeting and title read as one block.
        if (greet.isNotEmpty()) tv(h, greet, 15f, Color.parseColor("#D7DFEE"), top = 12)
        tv(h, title, if (greet.isNotEmpty()) 25f else 27f, Color.WHITE, true,
            top = if (greet.isNotEmpty()) 0 else 14)

        if (chips.isNotEmpty()) {
            val col = vbox(h, top = 10)
            for (c in chips) {
                val row = LinearLayout(this)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                // A translucent white pill behind each chip, with a gold dot before its text.
                row.background = round(Color.parseColor("#26FFFFFF"), 999)
                row.setPadding(dp(12), dp(6), dp(14), dp(6))
                val dot = View(this)
                dot.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(goldL)
                }
                row.addView(dot, LinearLayout.LayoutParams(dp(8), dp(8))
                    .apply { rightMargin = dp(8) })
                val t = TextView(this)
                t.text = c; t.textSize = 13f; t.setTextColor(Color.WHITE)
                t.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                row.addView(t)
                col.addView(row, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
            }
        }
        // The header is appended to content, so page() must have run first on this screen or it
        // lands on the previous page's column.
        content.addView(h, lp())
    }

    /**
     * The bottom bar of the current page, set by nav() and cleared by page().
     */
    private var navBar: LinearLayout? = null

    // Count of unread chat messages, shown as a badge on the Chat tab and a card on Home.
    private var chatUnread = 0
    // The card above the notifications on Home, and the badge on the Chat tab.
    private var chatNote: LinearLayout? = null
    private var chatBadge: TextView? = null
    // The unread count is polled every 20 seconds while this screen is in front.
    private val chatTimer = Handler(Looper.getMainLooper())
    /**
     * Refreshes the count, then schedules itself again 20 seconds later, forming a loop that only
     * removeCallbacks in onResume or onPause breaks.
     */
    private val chatTick = object : Runnable {
        override fun run() { refreshChat(); chatTimer.postDelayed(this, 20_000) }
    }

    /**
     * Builds the bottom bar from the current tab and role, so it must be rebuilt, as page() does,
     * after either one changes.
     */
    private fun nav(): LinearLayout {
        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.setBackgroundColor(Color.WHITE)
        bar.setPadding(dp(8), dp(6), dp(8), dp(8))
        bar.elevation = dp(10).toFloat()

        // four destinations for parents, five for staff
        val items = if (parentOnly()) listOf(
            Triple("home", "Home", R.drawable.ic_home),
            Triple("kids", "Children", R.drawable.ic_child),
            Triple("chat", "Chat", R.drawable.ic_chat),
            Triple("more", "More", R.drawable.ic_grid),
        ) else listOf(
            Triple("home", "Home", R.drawable.ic_home),
            Triple("att", "Attendance", R.drawable.ic_check),
            Triple("acad", "Academics", R.drawable.ic_book),
            Triple("chat", "Chat", R.drawable.ic_chat),
            Triple("more", "More", R.drawable.ic_grid),
        )
        // Each entry is a tab key, its label and its icon; the key is what showTab receives when
        // the cell is tapped.
        for ((t, label, ic) in items) {
            // The highlighted cell is the one whose key equals tab, so a destination that does not
            // set tab, such as chat, is never highlighted.
            val on = t == tab
            val cell = LinearLayout(this)
            cell.orientation = LinearLayout.VERTICAL
            cell.gravity = Gravity.CENTER
            cell.setPadding(0, dp(6), 0, dp(6))
            cell.background = if (on) round(navy1, 16) else null
            cell.setOnClickListener { showTab(t) }
            cell.contentDescription = label

            // The chat icon stays muted even when active, and sits in a frame so the red count
            // badge can overlap its top-right corner.
            if (t == "chat") {
                // The badge sits over the icon, as a red dot with the count in it.
                val wrap = FrameLayout(this)
                wrap.addView(icon(ic, muted, 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                val badge = TextView(this)
                badge.textSize = 10f
                badge.gravity = Gravity.CENTER
                badge.setTextColor(Color.WHITE)
                badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                badge.background = round(red, 999)
                badge.setPadding(dp(4), 0, dp(4), 0)
                badge.minWidth = dp(17)
                // The badge starts hidden; paintChat shows it only when there are unread messages.
                badge.visibility = View.GONE
                wrap.addView(badge, FrameLayout.LayoutParams(-2, dp(17), Gravity.TOP or Gravity.END))
                // Kept so paintChat can update the count later without rebuilding the bar.
                chatBadge = badge
                cell.addView(wrap, LinearLayout.LayoutParams(dp(44), dp(24)))
            } else {
                cell.addView(icon(ic, if (on) navy7 else muted, 22))
            }
            val tx = TextView(this)
            tx.text = label; tx.textSize = 11f; tx.maxLines = 1; tx.setTextColor(if (on) navy7 else muted)
            if (on) tx.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            tx.gravity = Gravity.CENTER
            cell.addView(tx)
            bar.addView(cell, LinearLayout.LayoutParams(0, dp(58), 1f)
                .apply { leftMargin = dp(2); rightMargin = dp(2) })
        }
        navBar = bar
        // Paints the badge at once from the last known count, so a new page does not wait for the
        // next poll.
        paintChat()
        return bar
    }

    /** Which side of the chat we are on. */
    private fun chatAs() = if (parentOnly()) "parent" else "staff"

    /** Opens the homework or tests screen. */
    private fun openHw(sel: String = "", tests: Boolean = false) {
        // The extras tell the homework screen which side is asking, which child is preselected
        // (empty for none) and whether to open on tests or homework.
        startActivity(Intent(this, HomeworkActivity::class.java)
            .putExtra("as", chatAs()).putExtra("sel", sel)
            .putExtra("tab", if (tests) "tests" else "hw"))
    }

    /** Parents open homework; staff open their diary screen. */
    private fun openAcad() {
        // For staff, Staff.diary may give null, and then nothing opens.
        if (parentOnly()) openHw() else Staff.diary(this)?.let { startActivity(it) }
    }

    private fun openTests() {
        // Parents get the tests tab of the homework screen; for staff a null from Staff.tests
        // returns without starting anything.
        val i = if (parentOnly())
            Intent(this, HomeworkActivity::class.java)
                .putExtra("as", "parent").putExtra("tab", "tests")
        else Staff.tests(this) ?: return
        startActivity(i)
    }

    private fun openChat() {
        // The chat screen is told which side it serves, the same way the unread poll asks.
        startActivity(Intent(this, ChatActivity::class.java).putExtra("as", chatAs()))
    }

    /** A light poll for the unread count, so the badge and the Home card stay right
     *  while the chat is not open. */
    private fun refreshChat() {
        // Without a saved token, or for accounts that are neither staff nor parent, no request is
        // made and the old count stays.
        val t = token() ?: return
        if (!Me.staff(this) && !Me.parent(this)) return
        val party = chatAs()
        Thread {
            // The count is asked for the same side the chat screen would open as, so the badge
            // matches what the chat will show.
            val r = Api.call("GET", "chat?count=1&as=$party", t)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // A failed poll leaves chatUnread and the badge unchanged; only a successful reply
                // repaints.
                if (r.ok) {
                    // optInt gives 0 when the reply has no "unread" field, which hides the badge
                    // and the Home card.
                    chatUnread = r.json.optInt("unread")
                    paintChat()
                }
            }
        }.start()
    }

    private fun paintChat() {
        chatBadge?.let {
            // Counts over 99 are capped in the text: 150 shows as "99+", 7 as "7".
            it.text = if (chatUnread > 99) "99+" else chatUnread.toString()
            it.visibility = if (chatUnread > 0) View.VISIBLE else View.GONE
        }
        // chatNote exists only while Home's notes are drawn, so on other pages only the badge is
        // updated.
        val box = chatNote ?: return
        // The box is emptied on every repaint, so repeated polls replace the card instead of
        // stacking new ones.
        box.removeAllViews()
        // The Home card points at the new messages. It is empty once they are read.
        if (chatUnread > 0 && tab == "home") {
            card(box, top = 0, fill = navy7).also { c ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                row.addView(icon(R.drawable.ic_chat, goldL, 26),
                    LinearLayout.LayoutParams(dp(26), dp(26)).apply { rightMargin = dp(14) })
                val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                val count = TextView(this)
                // Singular text for exactly one message, e.g. "1 new message", otherwise "5 new
                // messages".
                count.text = if (chatUnread == 1) "1 new message" else "$chatUnread new messages"
                count.textSize = 17f; count.setTextColor(Color.WHITE)
                count.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                col.addView(count)
                val open = TextView(this)
                open.text = "Open chat  →"
                open.textSize = 14f; open.setTextColor(goldL)
                open.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                col.addView(open)
                row.addView(col, lp(w = 0, weight = 1f))
                c.addView(row)
                c.setOnClickListener { openChat() }
            }
            // A 12 dp spacer under the card keeps it apart from the Notifications heading; it is
            // removed with the card when the count drops to 0.
            box.addView(View(this), lp(h = dp(12)))
        }
    }

    /** The padded column that holds a screen's content. */
    private fun body(): LinearLayout {
        // Every screen's content goes in this column, so side padding is the same on all pages and
        // the bottom padding leaves room above the nav bar.
        val l = vbox(content, pad = 0, top = 0)
        l.setPadding(dp(16), dp(14), dp(16), dp(26))
        return l
    }

    // ---------- Who is a parent, who is a teacher ----------

    /** The parent app is for a parent who is not staff, or staff who have
     *  chosen to look as a parent. */
    private fun parentOnly() = Me.parent(this) && (!Me.staff(this) || Me.parentView(this))

    /**
     * Destinations that open another Activity (bus, chat, academics) return before tab is set, so
     * the current page and its highlighted tab stay underneath.
     */
    private fun showTab(t: String) {
        if (t == "bus") { web("/track-bus/", "Track my bus"); return }
        if (t == "chat") { openChat(); return }
        // Academics opens its own screen.
        if (t == "acad" || t == "hw") { openAcad(); return }
        // tab is set before the screen is built, so the replies it starts compare against the new
        // key.
        tab = t
        when (t) {
            "home" -> showHome()
            "att" -> showAtt()
            "hw" -> showHw()
            "me" -> showMine()
            "kids" -> showKids()
            else -> showMore()
        }
    }

    // ============================ LOGIN ============================

    private fun loginHead() {
        // Login header, drawn by each login step after page(""), with the same square-top,
        // rounded-bottom gradient as header() but taller.
        val h = LinearLayout(this)
        h.orientation = LinearLayout.VERTICAL
        h.gravity = Gravity.CENTER_HORIZONTAL
        h.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(navy5, navy7, navy9)).apply {
            cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, dp(32).toFloat(), dp(32).toFloat(),
                dp(32).toFloat(), dp(32).toFloat())
        }
        h.setPadding(dp(24), dp(48), dp(24), dp(36))
        val logo = ImageView(this)
        logo.setImageResource(R.drawable.ic_launcher)
        h.addView(logo, LinearLayout.LayoutParams(dp(76), dp(76)))
        tv(h, "Lucent Bloom", 28f, Color.WHITE, true, top = 14).gravity = Gravity.CENTER
        tv(h, "Northfield Academy", 14f, Color.parseColor("#C9D3E6"), top = 2)
            .gravity = Gravity.CENTER
        content.addView(h, lp())
    }

    /**
     * Adds a bold label, then a 54 dp bordered EditText below it, prefilled with value, and
     * returns the field for reading later.
     */
    private fun inputBox(c: LinearLayout, label: String, type: Int, value: String = ""): EditText {
        tv(c, label, 14f, ink, true, top = 14)
        val e = EditText(this)
        e.inputType = type
        e.textSize = 18f
        e.setText(value)
        e.setPadding(dp(14), 0, dp(14), 0)
        e.background = round(Color.WHITE, 14, Color.parseColor("#B9C0CE"), 2)
        c.addView(e, lp(h = dp(54), top = 6))
        return e
    }

    /**
     * token is read with getString, which throws when the field is absent, while name, flags and
     * initials fall back to empty or false through the opt getters.
     */
    fun finishLogin(r: Api.Res) {
        Store.login(this, r.json.getString("token"), r.json.optString("name"))
        Me.save(this, r.json.optBoolean("staff"), r.json.optBoolean("driver"),
            r.json.optString("initials"), r.json.optBoolean("parent"))
        // The chat badge, the cached Home, the chosen class and the marked state belong to this
        // account, not the last one who used the phone.
        chatUnread = 0; home = null; classSel = null; myMarked = -1
        // start() picks the first screen for the new account; refreshChat fills the badge now
        // instead of at the next 20-second tick.
        start()
        refreshChat()
    }

    /** Shows a 10-digit mobile as ****** and its last four digits. */
    fun mask(m: String) = if (m.length == 10) "******" + m.substring(6) else m

    private fun showLogin(msg: String = "", mobile: String = "") {
        // tab is set to "home", not "setup", so Back on this screen falls through to the default
        // behaviour rather than reopening the login.
        tab = "home"
        // No bottom bar: the user cannot move to other tabs before logging in.
        page("", withNav = false)
        loginHead()
        val c = body()
        val card = card(c, top = 4)
        tv(card, "Welcome", 22f, ink, true)
        tv(card, "Enter the mobile number you gave to the school.", 14f, muted, top = 4)
        val phone = inputBox(card, "Mobile number", InputType.TYPE_CLASS_PHONE, mobile)
        // msg is shown in red when given, e.g. "Please log in again." from bg after a rejected
        // token.
        val err = tv(card, msg, 14f, red, top = 10)
        val go = button(card, "Continue", gold, onGold, 54, top = 14, stroke = 0, size = 17f) { }
        go.setOnClickListener {
            // Spaces are removed before checking, so "12345 67890" becomes "1234567890" and
            // passes.
            val m = phone.text.toString().trim().replace(" ", "")
            // Exactly ten digits; a leading country code or any other character is rejected before
            // any request is made.
            if (!m.matches(Regex("^\\d{10}$"))) {
                err.setTextColor(red); err.text = "Please enter your 10-digit mobile number."
                return@setOnClickListener
            }
            err.setTextColor(muted); err.text = "Please wait…"
            // The button stays disabled while the request runs, so a double tap does not send two
            // logins.
            go.isEnabled = false
            bg({ Api.call("POST", "login", null, JSONObject().put("mobile", m)) }) { r ->
                go.isEnabled = true
                if (!r.ok) {
                    err.setTextColor(red); err.text = r.error
                    return@bg
                }
                // The reply chooses the next step: an existing PIN asks for it, otherwise the code
                // step opens as first-time setup, with the server's message shown if no code was
                // sent.
                if (r.json.optBoolean("has_pin")) showPinStep(m)
                else showOtpStep(m, r.json.optBoolean("sent"), r.json.optString("message"), true)
            }
        }
    }

    fun showPinStep(mobile: String, msg: String = "") {
        // "setup" makes Back return to the mobile entry while the user is still logged out.
        tab = "setup"
        page("", withNav = false)
        loginHead()
        val c = body()
        val card = card(c, top = 4)
        tv(card, "Enter your PIN", 22f, ink, true)
        tv(card, "Mobile number ${mask(mobile)}", 14f, muted, top = 4)
        val pin = inputBox(card, "PIN", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        pin.requestFocus()
        val err = tv(card, msg, 14f, red, top = 10)
        val go = button(card, "Log in", gold, onGold, 54, top = 14, stroke = 0, size = 17f) { }
        go.setOnClickListener {
            err.setTextColor(muted); err.text = "Logging in…"
            go.isEnabled = false
            bg({
                // The PIN is sent as typed after trimming; its format is not checked here, so the
                // server's error text is what the user sees on a wrong PIN.
                Api.call("POST", "pin", null,
                    JSONObject().put("mobile", mobile).put("pin", pin.text.toString().trim()))
            }) { r ->
                if (r.ok) finishLogin(r)
                else {
                    // The button is re-enabled only on failure, because success replaces the whole
                    // page through finishLogin.
                    go.isEnabled = true
                    err.setTextColor(red); err.text = r.error
                }
            }
        }
        // Declared lateinit first so the click lambda can refer to the button it belongs to.
        lateinit var forgot: Button
        forgot = button(c, "Forgot PIN? Get a code on WhatsApp", Color.WHITE, navy7, 52,
            top = 14, stroke = line, size = 15f) {
            forgot.isEnabled = false
            bg({ Api.call("POST", "otp", null, JSONObject().put("mobile", mobile)) }) { r ->
                forgot.isEnabled = true
                // Opens the code step whether or not sending worked: r.ok becomes sent, and
                // r.error is the red text shown when it did not; first = false gives the reset
                // title.
                showOtpStep(mobile, r.ok, r.error, false)
            }
        }
        button(c, "Use another mobile number", Color.WHITE, muted, 48,
            top = 10, stroke = line, size = 15f) { showLogin() }
    }

    /** The 6-digit code sent on WhatsApp. */
    fun showOtpStep(mobile: String, sent: Boolean, message: String, first: Boolean) {
        tab = "setup"
        page("", withNav = false)
        loginHead()
        val c = body()
        val card = card(c, top = 4)
        tv(card, if (first) "Welcome! Let’s set up your PIN" else "Reset your PIN", 22f, ink, true)
        // When no code was sent, the server's message takes the place of the instructions, in red.
        val sub = tv(card, if (sent)
            "We have sent a 6-digit code to your WhatsApp number ${mask(mobile)}. Enter it below."
            else message,
            14.5f, if (sent) ink else red, top = 6)
        val code = inputBox(card, "6-digit code", InputType.TYPE_CLASS_NUMBER)
        code.requestFocus()
        val err = tv(card, "", 14f, red, top = 10)
        val go = button(card, "Verify", gold, onGold, 54, top = 14, stroke = 0, size = 17f) { }
        go.setOnClickListener {
            val o = code.text.toString().trim()
            // Only the length is checked here, since the field already limits input to digits;
            // "12345" is refused without a request.
            if (o.length != 6) {
                err.setTextColor(red); err.text = "The code has 6 digits."; return@setOnClickListener
            }
            err.setTextColor(muted); err.text = "Checking the code…"
            go.isEnabled = false
            bg({ Api.call("POST", "verify", null, JSONObject().put("mobile", mobile).put("code", o)) }) { r ->
                if (r.ok) showCreatePin(mobile, o)
                else {
                    go.isEnabled = true
                    err.setTextColor(red); err.text = r.error
                }
            }
        }
        lateinit var again: Button
        again = button(c, "Send the code again", Color.WHITE, navy7, 52,
            top = 14, stroke = line, size = 15f) {
            again.isEnabled = false
            bg({ Api.call("POST", "otp", null, JSONObject().put("mobile", mobile)) }) { r ->
                if (r.ok) {
                    sub.setTextColor(ink)
                    sub.text = "We have sent a 6-digit code to your WhatsApp number ${mask(mobile)}. Enter it below."
                    // After a successful resend the button stays disabled for 60 seconds; on
                    // failure it is re-enabled at once.
                    again.postDelayed({ again.isEnabled = true }, 60_000)
                } else {
                    sub.setTextColor(red); sub.text = r.error
                    again.isEnabled = true
                }
            }
        }
        // A fresh code can be asked for after a minute.
        if (sent) {
            // The first minute runs from when this page is drawn, but only if a code was reported
            // sent.
            again.isEnabled = false
            again.postDelayed({ again.isEnabled = true }, 60_000)
        }
        button(c, "Use another mobile number", Color.WHITE, muted, 48,
            top = 10, stroke = line, size = 15f) { showLogin() }
    }

    /** A new PIN, sent with the code that was just verified. */
    fun showCreatePin(mobile: String, code: String) {
        // Reached only from a successful verify; tab "setup" makes Back go to the mobile entry.
        tab = "setup"
        page("", withNav = false)
        loginHead()
        val c = body()
        val card = card(c, top = 4)
        tv(card, "Create your PIN", 22f, ink, true)
        tv(card, "Code verified. Choose a PIN of 4 to 6 digits. You will use it every time you log in.",
            14f, muted, top = 4)
        val np = inputBox(card, "Create PIN", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        val cp = inputBox(card, "Confirm PIN", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        np.requestFocus()
        val err = tv(card, "", 14f, red, top = 10)
        val go = button(card, "Save and log in", gold, onGold, 54, top = 14, stroke = 0, size = 17f) { }
        go.setOnClickListener {
            val p = np.text.toString().trim()
            val c2 = cp.text.toString().trim()
            // The PIN must be 4 to 6 digits: "123" and "1234567" are refused, "12345" passes.
            if (!p.matches(Regex("^\\d{4,6}$"))) { err.setTextColor(red); err.text = "The PIN must be 4 to 6 digits."; return@setOnClickListener }
            // Both fields are compared after trimming, so a trailing space in one does not cause a
            // mismatch.
            if (p != c2) { err.setTextColor(red); err.text = "The two PINs are not the same."; return@setOnClickListener }
            err.setTextColor(muted); err.text = "Saving…"
            go.isEnabled = false
            bg({
                // The server gets the mobile, the code verified on the previous step and the new
                // PIN; a successful reply logs in directly through finishLogin.
                Api.call("POST", "setpin", null,
                    JSONObject().put("mobile", mobile).put("code", code).put("pin", p))
            }) { r ->
                if (r.ok) finishLogin(r)
                else {
                    go.isEnabled = true
                    err.setTextColor(red); err.text = r.error
                }
            }
        }
    }

    /**
     * Shown by start() to accounts with a staff or driver account that passes neither the staff
     * nor the parent check; it offers only log out.
     */
    private fun showTeacherNotice() {
        page("Lucent Bloom", withNav = false)
        val c = body()
        val card = card(c, top = 0)
        tv(card, "This app is for parents.", 18f, ink, true)
        tv(card, "Teachers and drivers use the Lucent Bloom Staff app. Please ask the " +
                "school office for it.", 15f, muted, top = 4)
        button(c, "Log out", Color.WHITE, muted, 48, top = 18, stroke = line, size = 17f) { logout() }
    }

    /**
     * For driver-only accounts: start() has already tried to open the bus screen, and this page
     * lets them open it again or log out.
     */
    private fun showDriverOnly() {
        page("School bus", withNav = false)
        val c = body()
        val card = card(c, top = 0)
        tv(card, "Namaste, ${Store.name(this)}", 18f, ink, true)
        tv(card, "Your bus duty screens open here.", 15f, muted, top = 4)
        button(card, "Open school bus", gold, onGold, 54, top = 12, stroke = 0, size = 17f) {
            Staff.bus(this)?.let { startActivity(it) }
        }
        button(c, "Log out", Color.WHITE, muted, 48, top = 18, stroke = line, size = 17f) { logout() }
    }

    /**
     * Logging out asks first; on confirm it clears the parent-view choice, the saved login and the
     * unread count, then shows the mobile entry.
     */
    private fun logout() {
        AlertDialog.Builder(this).setTitle("Log out?")
            .setMessage("You will need your mobile number and PIN to log in again.")
            .setPositiveButton("Log out") { _, _ ->
                Me.setParentView(this, false)
                Store.logout(this); chatUnread = 0; showLogin()
            }
            .setNegativeButton("Cancel", null).show()
    }

    // ============================ HOME ============================

    fun showHome() {
        // The cached reply, if any, is drawn at once while the fresh copy loads.
        val cached = home   // shown at once while the fresh copy loads
        page("")
        // Without a cache, the header shows "Loading…" in place of a name until the reply arrives.
        if (cached != null) renderHomeHeader(cached) else header("Loading…")
        val b = body()
        // The loading text exists only without a cache; with a cache, the old notes stand in for
        // it.
        val load = if (cached == null) tv(b, "Loading…", 15f, muted) else null
        if (cached != null) renderNotes(b, cached)

        bg({ Api.call("GET", "home", token()) }) { r ->
            if (tab != "home") return@bg                    // the user moved on while we waited
            if (!r.ok) {
                // With a cached page shown, load is null, so a failed refresh leaves the old page
                // without an error or retry button.
                load?.text = r.error
                if (cached == null) button(b, "Try again", navy7, Color.WHITE) { showHome() }
                return@bg
            }
            // The cache and the account flags are refreshed from every successful reply, so role
            // changes on the server reach the header and navigation.
            home = r.json
            Me.save(this, r.json.optBoolean("staff"), r.json.optBoolean("driver"),
                r.json.optString("initials"), r.json.optBoolean("parent"))

            // The page is rebuilt from scratch, because the header drawn earlier came from cached
            // or placeholder data.
            page("")
            renderHomeHeader(r.json)
            // For staff, the attendance state is fetched in the background so the dot is right;
            // Home is drawn again when the marked state changed.
            if (Me.staff(this)) bg(HomeAttRequest(this), HomeAttDone(this))
            val body = body()
            // Focus.homeCards gets its own box placed above the notifications, with TabIsHome
            // passed along with it.
            Focus.homeCards(this, vbox(body), TabIsHome(this))
            renderNotes(body, r.json)
        }
    }

    /** The greeting and chips, the same whether the data came from the cache or now. */
    private fun renderHomeHeader(h: JSONObject) {
        val chips = ArrayList<String>()
        // Chips are read in order from the reply; a missing "chips" array leaves the list empty
        // and no chip row is drawn.
        h.optJSONArray("chips")?.let { for (i in 0 until it.length()) chips.add(it.getString(i)) }
        val name = h.optString("name"); val greet = h.optString("greet")
        // Staff accounts in the parent view get no chips.
        header(name, greet, if (parentOnly() && Me.staffAccount(this)) emptyList() else chips)
    }

    private fun renderNotes(b: LinearLayout, h: JSONObject) {
        // The chat card box is created first so it sits above the heading, and paintChat fills it
        // from the current count.
        chatNote = vbox(b, top = 0)
        paintChat()
        val notesHead = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM }
        val headTitle = TextView(this)
        headTitle.text = "Notifications"; headTitle.textSize = 20f; headTitle.setTextColor(ink)
        headTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        notesHead.addView(headTitle, lp(w = 0, weight = 1f))
        val date = TextView(this)
        date.text = h.optString("date"); date.textSize = 13f; date.setTextColor(muted)
        notesHead.addView(date)
        b.addView(notesHead, lp(top = 4))

        // A staff account in the parent view only keeps the children and bus notices.
        var notes = h.optJSONArray("notes")
        // Only the filtering case rewrites the list; other users see every note the server sent.
        if (notes != null && parentOnly() && Me.staffAccount(this)) {
            val kept = JSONArray()
            for (ni in 0 until notes.length()) {
                val note = notes.getJSONObject(ni)
                val act = note.optString("action")
                // A note is kept when its action is kids, bus or track, or its kind starts with
                // "bus", e.g. kind "bus_late" with no action.
                val isBus = act in listOf("kids", "bus", "track") || note.optString("kind").startsWith("bus")
                if (isBus) kept.put(note)
            }
            notes = kept
        }
        // An empty or missing list shows one centred card, with wording chosen by role.
        if (notes == null || notes.length() == 0) {
            val empty = card(b)
            empty.gravity = Gravity.CENTER_HORIZONTAL
            empty.addView(icon(R.drawable.ic_bell, navy5, 34))
            tv(empty, "All done for now", 17f, ink, true, top = 8).gravity = Gravity.CENTER
            tv(empty, if (parentOnly()) "Today's homework and attendance news about your children will appear here."
                else "Reminders appear here – like marking your arrival, class attendance and today's homework.",
                14f, muted, top = 4).gravity = Gravity.CENTER
            return
        }
        for (i in 0 until notes.length()) {
            val n = notes.getJSONObject(i)
            // The note's kind sets the icon and colours; unknown or missing kinds get the bell in
            // amber.
            val (ic, fg, fill) = when (n.optString("kind")) {
                "arrival" -> Triple(R.drawable.ic_clock, green, green1)
                "classatt", "absent" -> Triple(R.drawable.ic_check, red, red1)
                "homework" -> Triple(R.drawable.ic_book, navy7, navy1)
                "bus" -> Triple(R.drawable.ic_bus, navy7, navy1)
                "leaving" -> Triple(R.drawable.ic_pin, amber, gold1)
                else -> Triple(R.drawable.ic_bell, amber, gold1)
            }
            val item = card(b)
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            val box = FrameLayout(this)
            box.background = round(fill, 14)
            box.addView(icon(ic, fg, 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            row.addView(box, LinearLayout.LayoutParams(dp(44), dp(44)).apply { rightMargin = dp(14) })
            val text = LinearLayout(this); text.orientation = LinearLayout.VERTICAL
            val titleRow = LinearLayout(this); titleRow.orientation = LinearLayout.HORIZONTAL
            val title = TextView(this)
            title.text = "● ${n.optString("title")}"; title.textSize = 16f; title.setTextColor(ink)
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            titleRow.addView(title, lp(w = 0, weight = 1f))
            // The time is shown at the right of the title only when the note has one.
            if (n.optString("time").isNotEmpty()) {
                val time = TextView(this)
                time.text = n.optString("time"); time.textSize = 12.5f; time.setTextColor(muted)
                titleRow.addView(time)
            }
            text.addView(titleRow)
            tv(text, n.optString("text"), 14.5f, Color.parseColor("#2E3547"), top = 4)
            val action = n.optString("action"); val label = n.optString("label")
            // A note becomes clickable only when it has both an action and a label; then the link
            // text and the whole card run the same action.
            if (action.isNotEmpty() && label.isNotEmpty()) {
                tv(text, "$label  →", 15f, navy7, true, top = 10).setOnClickListener { doAction(action) }
                item.setOnClickListener { doAction(action) }
            }
            row.addView(text, lp(w = 0, weight = 1f))
            item.addView(row)
        }
    }

    /**
     * Maps a note's action string to navigation; an action not listed here does nothing.
     */
    private fun doAction(a: String) {
        when {
            // Staff go to their own attendance screen; others go to the attendance tab.
            a == "att" -> showTab(if (Me.staff(this)) "me" else "att")
            // "class:" is six characters, so "class:7A" selects class key "7A" before the
            // attendance tab opens on it.
            a.startsWith("class:") -> { classSel = a.substring(6); showTab("att") }
            a == "homework" -> openAcad()
            a == "bus" -> Staff.bus(this)?.let { startActivity(it) }
            a == "kids" -> showTab("kids")
            a == "track" -> web("/track-bus/", "Track my bus")
            a == "chat" -> openChat()
            a == "hw" -> openAcad()
            a == "tests" -> openTests()
        }
    }

    // ============================ ATTENDANCE ============================

    fun showAtt() {
        // The attendance reply also carries the staff member's own state, so the dot is kept up to
        // date from here too.
        page("Attendance")
        val b = body()
        tv(b, "Loading…", 15f, muted)
        bg({ Api.call("GET", "att", token()) }) { r ->
            if (tab != "att") return@bg
            // The loading text is removed first; every branch below then draws into an empty body.
            b.removeAllViews()
            if (!r.ok) {
                tv(b, r.error, 15f, red)
                button(b, "Try again", navy7, Color.WHITE, 54, 12, 0, 17f) { showAtt() }
                return@bg
            }
            noteMine(r.json)
            val incharge = r.json.optJSONArray("incharge")
            // Holiday, or no classes in charge, shows a short notice and a link to the user's own
            // attendance instead of class lists.
            if (incharge == null || incharge.length() == 0 || r.json.optBoolean("holiday")) {
                val txt = if (r.json.optBoolean("holiday"))
                    "Holiday today. No class attendance is needed."
                else
                    "You are not a class teacher, so there is no class attendance for you."
                tv(b, txt, 15f, muted)
                // Their own attendance still applies, so never leave them stranded.
                val mine = tv(b, "For your own attendance, tap your initials at the top.", 15f, navy7, true, top = 10)
                mine.setOnClickListener { showTab("me") }
            }
            // Ends the reply for the same cases that drew the notice above, so no class section
            // follows it.
            if (incharge == null || incharge.length() == 0 || r.json.optBoolean("holiday")) return@bg

            val head = LinearLayout(this)
            head.orientation = LinearLayout.HORIZONTAL
            head.gravity = Gravity.CENTER_VERTICAL
            val headTitle = TextView(this)
            headTitle.text = "Class attendance"; headTitle.textSize = 20f; headTitle.setTextColor(ink)
            headTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            head.addView(headTitle, lp(w = 0, weight = 1f))
            val badge = TextView(this)
            badge.text = "Class teacher"; badge.textSize = 12f; badge.setTextColor(onGold)
            badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            badge.background = round(gold1, 999); badge.setPadding(dp(10), dp(4), dp(10), dp(4))
            head.addView(badge)
            b.addView(head, lp(top = 4))

            // one tab per in-charge class
            val keys = ArrayList<String>(); val labels = HashMap<String, String>()
            for (i in 0 until incharge.length()) {
                val o = incharge.getJSONObject(i)
                keys.add(o.getString("k")); labels[o.getString("k")] = o.getString("label")
            }
            // The selection survives redraws while the class is still offered; otherwise the first
            // class is chosen, e.g. after a login or when a note named a class no longer in the
            // list.
            if (classSel == null || classSel !in keys) classSel = keys[0]
            // The class tabs appear only with more than one class; with one, its list is shown
            // directly.
            if (keys.size > 1) {
                val scroll = HorizontalScrollView(this); scroll.isHorizontalScrollBarEnabled = false
                val tabRow = LinearLayout(this); tabRow.orientation = LinearLayout.HORIZONTAL
                for (k in keys) {
                    val on = k == classSel
                    val cell = TextView(this)
                    cell.text = labels[k]; cell.textSize = 15f
                    cell.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    cell.setTextColor(if (on) Color.WHITE else ink)
                    cell.background = round(if (on) navy7 else Color.WHITE, 999, if (on) 0 else line, 2)
                    cell.setPadding(dp(16), dp(10), dp(16), dp(10))
                    // Choosing another class redraws and refetches the whole screen rather than
                    // only the class box.
                    cell.setOnClickListener { classSel = k; showAtt() }
                    tabRow.addView(cell, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
                }
                scroll.addView(tabRow)
                b.addView(scroll, lp(top = 10))
            }
            val classBox = vbox(b, top = 8)
            // classSel cannot be null here, since it was set from keys, which has at least one
            // entry.
            loadClass(classBox, classSel!!)
        }
    }

    /**
     * Own attendance for staff: fetches the same "att" reply as the class screen, but reads the
     * "my" part.
     */
    fun showMine() {
        page("My attendance")
        val b = body()
        tv(b, "Loading…", 15f, muted)
        bg({ Api.call("GET", "att", token()) }) { r ->
            if (tab != "me") return@bg
            if (!r.ok) {
                b.removeAllViews(); tv(b, r.error, 15f, red)
                button(b, "Try again", navy7, Color.WHITE, 54, 12, 0, 17f) { showMine() }
                return@bg
            }
            noteMine(r.json)
            // re-render header dot too
            page("My attendance")
            renderMine(body(), r.json)
        }
    }

    /** Tells the header whether the staff member has been marked yet. */
    var myMarked = -1
    /**
     * Maps the reply to the dot: a holiday or any state other than "none" or empty gives 1, e.g.
     * "in" → 1; a missing "my" object gives "" and so 0.
     */
    fun noteMine(j: JSONObject) {
        val my = j.optJSONObject("my")
        val st = my?.optString("state") ?: ""
        myMarked = if (j.optBoolean("holiday") || (st != "none" && st != "")) 1 else 0
    }

    /**
     * Draws the status card from "my" and adds the marking controls that fit its state; a missing
     * "my" object is treated as empty.
     */
    private fun renderMine(b: LinearLayout, j: JSONObject) {
        val my = j.optJSONObject("my") ?: JSONObject()
        val state = my.optString("state")
        // Big status card
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(dp(20), dp(18), dp(20), dp(18))
        // Each state picks a title and a two-colour gradient; any other state, including "none",
        // reads "Holiday today" or "Not marked yet".
        val (title, c1, c2) = when (state) {
            "in" -> Triple("Arrived at ${my.optString("in")}", Color.parseColor("#2C7A57"), Color.parseColor("#18573C"))
            "out" -> Triple("Out of school", Color.parseColor("#9A6A12"), Color.parseColor("#7A520A"))
            "done" -> Triple("Day complete", navy5, navy9)
            "leave" -> Triple("On leave today", Color.parseColor("#7A6A4A"), Color.parseColor("#5A4C33"))
            "absent" -> Triple("Marked absent today", Color.parseColor("#8A3B3B"), Color.parseColor("#6A2626"))
            else -> Triple(if (j.optBoolean("holiday")) "Holiday today" else "Not marked yet",
                Color.parseColor("#6B7385"), Color.parseColor("#4B5266"))
        }
        box.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(c1, c2)).apply {
            cornerRadius = dp(22).toFloat()
        }
        tv(box, "MY ATTENDANCE", 12f, Color.parseColor("#E6E9F2"), true).letterSpacing = 0.12f
        tv(box, title, 24f, Color.WHITE, true, top = 4)
        // The second line gives the holiday name (or "School holiday" when empty), the in and out
        // times once the day is done, or the school hours otherwise.
        val laps = if (j.optBoolean("holiday")) {
            val nm = j.optString("holiday_name")
            (if (nm.isEmpty()) "School holiday" else nm) + " · no attendance needed"
        } else if (state == "done")
            "In ${my.optString("in")} · Out ${my.optString("out")}"
        else "School ${j.optString("start")} – ${j.optString("end")} · on time till ${j.optString("ontime")}"
        tv(box, laps, 14f, Color.parseColor("#E6E9F2"), top = 4)
        val notes = my.optJSONArray("notes")
        if (notes != null && notes.length() > 0) {
            val lines = ArrayList<String>()
            for (i in 0 until notes.length()) lines.add(notes.getString(i))
            val lv = my.optDouble("leave", 0.0)
            // The leave part is added only for a positive value: notes ["Late"] with leave 0.5
            // give "Late  →  leave 0.5 day".
            val leaveBit = if (lv > 0) "  →  leave $lv day" else ""
            tv(box, lines.joinToString(" · ") + leaveBit, 13.5f, Color.parseColor("#FFE7A8"), true, top = 8)
        }
        b.addView(box, lp())

        // No marking is offered on holidays or when the day is recorded as leave or absent.
        if (!j.optBoolean("holiday") && state != "leave" && state != "absent") {
            // the prominent marker button
            when (state) {
                "none" -> bigMark(b, "I've arrived", "in")
                "in" -> {
                    // While in school, the user can step out, which is sent as goout, or leave for
                    // the day after a confirmation.
                    button(b, "Going out (short break)", Color.WHITE, ink, 54, 12, line, 17f) { mark("goout") }
                    button(b, "Leaving school", navy7, Color.WHITE, 56, 10, 0, 17f) { confirmLeave() }
                }
                "out" -> bigMark(b, "I'm back", "back")
            }
            // The location hint shows for every markable state except "done", which has no button.
            if (state != "done") tv(b, "📍 Works only at school – in the office or near it. Keep Location on (Precise).",
                13f, muted, top = 8)
        }
    }

    /**
     * The large gold button used for arriving and for coming back; tapping anywhere on it calls
     * mark with act.
     */
    private fun bigMark(b: LinearLayout, label: String, act: String) {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER
        card.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(goldL, gold)).apply { cornerRadius = dp(24).toFloat() }
        card.elevation = dp(4).toFloat()
        card.setOnClickListener { mark(act) }
        card.contentDescription = label
        val ic = icon(R.drawable.ic_pin, onGold, 28)
        card.addView(ic)
        val t = TextView(this)
        t.text = "  $label"; t.textSize = 24f; t.setTextColor(onGold)
        t.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        card.addView(t)
        b.addView(card, lp(h = dp(92), top = 14))
    }

    /**
     * Leaving is the only mark behind a confirmation, since it ends the user's day.
     */
    private fun confirmLeave() {
        AlertDialog.Builder(this).setTitle("Leaving school?")
            .setMessage("This marks your leaving time for today. You cannot undo it.")
            .setPositiveButton("Yes, I'm leaving") { _, _ -> mark("out") }
            .setNegativeButton("Cancel", null).show()
    }

    // ---------- location marking ----------

    private fun hasLoc() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Marks an attendance action at the current location; arriving and coming back are checked by
     * Focus.gate first, and a false result stops here.
     */
    private fun mark(act: String) {
        // Arriving and coming back must first pass Focus.gate.
        if ((act == "in" || act == "back") && !Focus.gate(this)) return
        val leaving = act == "out"
        // Without fine location, the action is remembered and the system prompt is shown;
        // onRequestPermissionsResult calls mark again with it.
        if (!hasLoc()) {
            pendingAct = act
            requestPermissions(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), REQ_LOC)
            return
        }
        // A dialog that cannot be cancelled stays up until the location result arrives; success
        // hands it to LocationMarkCallback, and failure dismisses it here.
        val spin = AlertDialog.Builder(this).setMessage("Checking your location…")
            .setCancelable(false).show()

        val cts = CancellationTokenSource()
        // One high-accuracy fix is requested, not continuous updates.
        LocationServices.getFusedLocationProviderClient(this)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
            .addOnSuccessListener(LocationMarkCallback(spin, this, leaving, act))
            .addOnFailureListener { spin.dismiss(); alert("Could not read your location. Please turn on Location and try again.") }
    }

    /**
     * Plain one-button message dialog, left non-private so code outside this class can call it.
     */
    fun alert(m: String) {
        AlertDialog.Builder(this).setMessage(m).setPositiveButton("OK", null).show()
    }

    /**
     * The action waiting for the permission answer; it is cleared when the answer arrives, so it
     * is retried at most once.
     */
    private var pendingAct: String? = null
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_LOC) {
            val act = pendingAct; pendingAct = null
            // The action is retried only when precise location, which mark() needs, was granted,
            // and only when an action was waiting.
            if (hasLoc() && act != null) mark(act)
            else alert("Location permission is needed to mark attendance at school.")
        }
    }

    // ---------- class attendance (loaded into its own box) ----------

    private var classSel: String? = null
    private val classMarks = HashMap<String, String>()   // id -> P / A / L; only non-P marks are sent

    /**
     * Loads one class's students into box and sets up marking; the local functions below read and
     * change the shared classMarks.
     */
    private fun loadClass(box: LinearLayout, k: String) {
        tv(box, "Loading class…", 14f, muted, top = 8)
        // LoadClassRequest builds the work for class k; only the reply handling lives here.
        bg(LoadClassRequest(k, this)) { r ->
            // A late reply for a class that is no longer chosen must not refill classMarks.
            if (tab != "att" || k != classSel) return@bg
            box.removeAllViews()
            if (!r.ok) { tv(box, r.error, 14f, red, top = 8); return@bg }
            val arr = r.json.optJSONArray("students")
            if (arr == null || arr.length() == 0) { tv(box, "No students found for this class.", 14f, muted, top = 8); return@bg }
            // The map is rebuilt from the reply on each load, so marks set but not saved for
            // another class are dropped.
            classMarks.clear()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A student without an "s" status starts as Present.
                classMarks[o.getString("id")] = o.optString("s", "P")
            }

            // summary counts across the class
            val counts = LinearLayout(this)
            counts.orientation = LinearLayout.HORIZONTAL
            box.addView(counts, lp(top = 10))
            // Recounts from classMarks each time it runs, so the three totals always follow the
            // latest taps: 30 students with 2 A and 1 L show 27, 2 and 1.
            fun refreshCounts() {
                counts.removeAllViews()
                val defs = listOf(Triple("Present", "P", green to green1), Triple("Absent", "A", red to red1),
                    Triple("Leave", "L", amber to gold1))
                for ((name, code, col) in defs) {
                    val (fg, fill) = col
                    val n = classMarks.values.count { it == code }
                    val cell = LinearLayout(this)
                    cell.orientation = LinearLayout.VERTICAL
                    cell.background = round(fill, 16)
                    cell.setPadding(dp(12), dp(8), dp(12), dp(8))
                    val nv = TextView(this)
                    nv.text = name; nv.textSize = 12.5f; nv.setTextColor(fg)
                    cell.addView(nv)
                    val num = TextView(this)
                    num.text = "$n"; num.textSize = 22f; num.setTextColor(fg)
                    num.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    cell.addView(num)
                    counts.addView(cell, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(6) })
                }
            }
            refreshCounts()

            // Repaints one student's three chips: only the chip equal to the student's current
            // mark is filled in its colour.
            fun paint(chips: HashMap<String, TextView>, id: String) {
                for ((s, tvv) in chips) {
                    val active = classMarks[id] == s
                    val fg = if (s == "P") green else if (s == "A") red else amber
                    tvv.setTextColor(if (active) Color.WHITE else ink)
                    tvv.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(if (active) fg else Color.WHITE)
                        setStroke(dp(2), if (active) fg else line)
                    }
                }
            }

            // With a saved time the user is told they can save again; otherwise that everyone
            // starts as Present.
            val saved = r.json.optString("saved")
            if (saved.isNotEmpty()) tv(box, "Saved ${r.json.optString("saved")}. You can change and save again.",
                13f, muted, top = 8)
            else tv(box, "Everyone is Present to start with. Tap A or L for absent or leave, then Save.",
                13f, muted, top = 8)

            // one card with a row per student
            val card = card(box, top = 10)
            card.setPadding(dp(12), dp(4), dp(12), dp(4))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val id = o.getString("id")
                val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL; row.setPadding(0, dp(8), 0, dp(8))
                // The first letter of the name, on a circle.
                val dot = TextView(this)
                // The circle holds the first letter of the name in upper case, or nothing when the
                // name is empty.
                dot.text = o.optString("name").take(1).uppercase()
                dot.gravity = Gravity.CENTER; dot.textSize = 14f; dot.setTextColor(navy7)
                dot.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(navy1) }
                row.addView(dot, LinearLayout.LayoutParams(dp(36), dp(36)).apply { rightMargin = dp(10) })
                val nameCol = LinearLayout(this); nameCol.orientation = LinearLayout.VERTICAL
                val nm = TextView(this)
                nm.text = o.optString("name"); nm.textSize = 15.5f; nm.setTextColor(ink)
                nm.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                nameCol.addView(nm)
                // Only the facts present are joined: adm "412" with no father gives "Adm. 412",
                // and with neither fact the line is left out.
                val facts = arrayOf("Adm. ${o.optString("adm")}".takeIf { o.optString("adm").isNotEmpty() } ?: "",
                    "F: ${o.optString("father")}".takeIf { o.optString("father").isNotEmpty() } ?: "")
                    .filter { it.isNotEmpty() }.joinToString(" · ")
                if (facts.isNotEmpty()) {
                    val fv = TextView(this)
                    fv.text = facts; fv.textSize = 12.5f; fv.setTextColor(muted)
                    nameCol.addView(fv)
                }
                row.addView(nameCol, lp(w = 0, weight = 1f))

                // three segmented chips: P A L
                val chips = HashMap<String, TextView>()
                for (s in listOf("P", "A", "L")) {
                    val tvv = TextView(this)
                    tvv.text = s; tvv.gravity = Gravity.CENTER; tvv.textSize = 15f
                    tvv.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    tvv.contentDescription = "${o.optString("name")} ${if (s == "P") "present" else if (s == "A") "absent" else "leave"}"
                    // A tap updates the shared map, then repaints that row and the totals; nothing
                    // is sent until Save.
                    tvv.setOnClickListener { classMarks[id] = s; paint(chips, id); refreshCounts() }
                    chips[s] = tvv
                    row.addView(tvv, LinearLayout.LayoutParams(dp(42), dp(42)).apply { leftMargin = dp(6) })
                }
                paint(chips, id)
                card.addView(row)
                // Dividers go between rows only, not after the last one.
                if (i < arr.length() - 1) {
                    val div = View(this); div.setBackgroundColor(line)
                    card.addView(div, lp(h = dp(1)))
                }
            }

            val save = button(box, "Save attendance", navy7, Color.WHITE, 56, top = 14, stroke = 0, size = 17f) { }
            save.setOnClickListener {
                save.isEnabled = false; save.text = "Saving…"
                val send = JSONObject()
                // Only non-Present marks are sent: {a: "P", b: "A", c: "L"} sends {"b": "A", "c":
                // "L"}.
                for ((id, s) in classMarks) if (s != "P") send.put(id, s)
                // The save button is passed to AttendanceSaveDone, which receives the reply; it is
                // left disabled here.
                bg(ClassSaveRequest(this, k, send), AttendanceSaveDone(save, this))
            }
        }
    }

    // ============================ KIDS ============================

    fun showKids() {
        // Title by role: "My children" in the parent view, "Parent portal" otherwise.
        page(if (parentOnly()) "My children" else "Parent portal")
        val b = body()
        tv(b, "Loading…", 15f, muted)
        bg({ Api.call("GET", "kids", token()) }) { r ->
            if (tab != "kids") return@bg
            b.removeAllViews()
            if (!r.ok) {
                tv(b, r.error, 15f, red)
                button(b, "Try again", navy7, Color.WHITE, 54, 12, 0, 17f) { showKids() }
                return@bg
            }
            val kids = r.json.optJSONArray("kids")
            if (kids == null || kids.length() == 0) {
                tv(b, "No children are linked to your account. Please contact the school office.", 15f, muted)
                return@bg
            }
            tv(b, r.json.optString("date"), 13f, muted, top = 0)
            for (i in 0 until kids.length()) {
                val k = kids.getJSONObject(i)
                val card = card(b, top = if (i == 0) 6 else 14)
                val head = LinearLayout(this); head.orientation = LinearLayout.HORIZONTAL
                head.gravity = Gravity.CENTER_VERTICAL
                val dot = TextView(this)
                dot.text = k.optString("name").take(1).uppercase()
                dot.gravity = Gravity.CENTER; dot.textSize = 18f; dot.setTextColor(onGold)
                dot.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(gold) }
                head.addView(dot, LinearLayout.LayoutParams(dp(46), dp(46)).apply { rightMargin = dp(12) })
                val info = LinearLayout(this); info.orientation = LinearLayout.VERTICAL
                val name = TextView(this)
                name.text = k.optString("name"); name.textSize = 19f; name.setTextColor(ink)
                name.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                info.addView(name)
                val cls = TextView(this)
                cls.text = k.optString("class") +
                    if (k.optString("adm").isNotEmpty()) " · Adm. no. ${k.optString("adm")}" else ""
                cls.textSize = 13.5f; cls.setTextColor(muted)
                info.addView(cls)
                head.addView(info, lp(w = 0, weight = 1f))
                card.addView(head)

                // today's attendance chip
                val st = k.optString("att_code")
                // The attendance code sets the chip colours; "H" gets navy, and any other or
                // missing code gets grey.
                val (fg, fill) = when (st) {
                    "P" -> green to green1
                    "L" -> amber to gold1
                    "H" -> navy7 to navy1
                    "A" -> red to red1
                    else -> muted to Color.parseColor("#EEF0F4")
                }
                val chip = TextView(this)
                chip.text = "Today: " + k.optString("att")
                chip.textSize = 14f; chip.setTextColor(fg)
                chip.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                chip.background = round(fill, 999); chip.setPadding(dp(12), dp(6), dp(12), dp(6))
                card.addView(chip, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(12) })

                val hw = k.optJSONArray("hw")
                // The heading gets " – date" only when hw_date is given.
                tv(card, "Homework" + if (k.optString("hw_date").isNotEmpty())
                    " – ${k.optString("hw_date")}" else "", 16f, ink, true, top = 14)
                if (hw == null || hw.length() == 0) {
                    tv(card, "No homework posted in the last few days.", 14f, muted, top = 4)
                } else {
                    for (hi in 0 until hw.length()) {
                        val w = hw.getJSONObject(hi)
                        val hc = vbox(card, top = 8)
                        tv(hc, w.optString("subject"), 15f, navy7, true)
                        tv(hc, w.optString("text"), 15f, Color.parseColor("#2E3547"), top = 2)
                    }
                }
                val acad = Button(this)
                acad.text = "Academics – homework and tests"
                acad.isAllCaps = false; acad.textSize = 15f; acad.setTextColor(onGold)
                acad.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                acad.background = round(gold, 14)
                acad.stateListAnimator = null
                acad.setOnClickListener { openHw(k.optString("id"), tests = false) }
                card.addView(acad, lp(h = dp(48), top = 14))

                // Per-child actions, opened at that child's section of the page.
                val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                card.addView(actions, lp(top = 8))
                // The child id is reduced to lower-case letters and digits for the page anchor:
                // "K-12" gives "#kid-k12", while an id with none of these gives no anchor.
                val slug = k.optString("id").lowercase().replace(Regex("[^a-z0-9]"), "")
                val kfrag = if (slug.isEmpty()) "" else "#kid-$slug"
                // Each button runs its action object as a plain function; both receive the anchor,
                // so the page can open at this child's section.
                for ((label, fn) in listOf<Pair<String, () -> Unit>>(
                    "Apply leave" to ApplyLeaveAction(this, kfrag, k),
                    "Track bus" to TrackBusAction(this, kfrag),
                )) {
                    val ab = Button(this)
                    ab.text = label; ab.isAllCaps = false; ab.textSize = 14.5f; ab.setTextColor(navy7)
                    ab.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    ab.background = round(Color.WHITE, 14, line, 2)
                    ab.stateListAnimator = null
                    ab.setOnClickListener { fn() }
                    actions.addView(ab,
                        LinearLayout.LayoutParams(0, dp(46), 1f).apply { rightMargin = dp(6) })
                }
            }
        }
    }

    // ============================ ACADEMICS ============================

    /** Staff homework screen: upload the diary photo, see classes and subjects. */
    private fun showHw() {
        // Staff homework page: a diary upload card, the classes and subjects from the cached Home
        // reply, and a link to the parents' view of academics.
        page("Homework")
        val b = body()

        // ---- 1. Upload today's diary ----
        val up = card(b, top = 0)
        val upHead = LinearLayout(this); upHead.orientation = LinearLayout.HORIZONTAL
        upHead.gravity = Gravity.CENTER_VERTICAL
        val pin = FrameLayout(this)
        pin.background = round(navy1, 14)
        pin.addView(icon(R.drawable.ic_camera, navy7, 24), FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
        upHead.addView(pin, LinearLayout.LayoutParams(dp(48), dp(48)).apply { rightMargin = dp(14) })
        val upTitle = TextView(this)
        upTitle.text = "Upload today's diary"; upTitle.textSize = 19f; upTitle.setTextColor(ink)
        upTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        upHead.addView(upTitle)
        up.addView(upHead)
        tv(up, "Take a photo of your diary page. The website reads it, writes the homework for each class and subject, and asks you if anything is unclear. Check it and press OK – parents see it at once.", 14.5f, muted, top = 10)
        button(up, "Upload diary photo", gold, onGold, 56, top = 14, stroke = 0, size = 17f) {
            // Uploading is done on the website screen, not in this Activity.
            web("/post-homework/", "Homework")
        }

        // ---- 2. Your classes and subjects ----
        val subs = home?.optJSONObject("subjects")
        if (subs != null && subs.length() > 0) {
            val card = card(b)
            tv(card, "My classes and subjects", 17f, ink, true)
            val it = subs.keys()
            while (it.hasNext()) {
                val cls = it.next()
                val names = subs.optJSONArray(cls)
                val list = ArrayList<String>()
                if (names != null) for (i in 0 until names.length()) list.add(names.getString(i))
                val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL
                row.setPadding(0, dp(8), 0, dp(8))
                // Keys that start with a digit get "Class ": "7A" shows as "Class 7A", while
                // "Nursery" stays as it is.
                val prefix = if (cls.first().isDigit()) "Class " else ""
                val clsView = TextView(this)
                clsView.text = "$prefix$cls"; clsView.textSize = 15f; clsView.setTextColor(ink)
                clsView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                row.addView(clsView, lp(w = 0, weight = 1f))
                val subView = TextView(this)
                subView.text = list.joinToString(", "); subView.textSize = 15f; subView.setTextColor(muted)
                row.addView(subView)
                card.addView(row)
            }
        }

        // ---- 3. See what it looks like to parents ----
        button(b, "See Academics (what parents see)", Color.WHITE, navy7, 52, top = 14,
            stroke = line, size = 15f) { openHw() }
    }

    // ============================ MORE ============================

    private fun showMore() {
        // Builds the role's list of tiles, then lays them out two per row above log out, update
        // and version.
        page("All features")
        val b = body()
        // Each tile carries its icon, texts, colours and what a tap does.
        data class Tile(val ic: Int, val title: String, val sub: String, val fg: Int, val fill: Int, val go: () -> Unit)
        val tiles = ArrayList<Tile>()

        if (parentOnly()) {
            tiles.add(Tile(R.drawable.ic_book, "Academics", "Homework and office tests",
                amber, gold1) { openHw() })
            tiles.add(Tile(R.drawable.ic_child, "My children", "Attendance and today's news",
                navy7, navy1) { showTab("kids") })
            tiles.add(Tile(R.drawable.ic_rupee, "Fees", "See and pay school fees",
                amber, gold1) { web("/my-fees/", "Fees") })
            // Board students see their internal marks here.
            if (home?.optBoolean("board") == true) {
                tiles.add(Tile(R.drawable.ic_check, "Final CCE & Practical Marks",
                    "Board internal marks", navy7, navy1) { web("/board-marks/", "Final CCE & Practical Marks") })
            }

            tiles.add(Tile(R.drawable.ic_chat, "Chat", "Teachers and school office",
                navy7, navy1) { openChat() })
            tiles.add(Tile(R.drawable.ic_bus, "Track my bus", "School bus live",
                amber, gold1) { web("/track-bus/", "Track my bus") })
            tiles.add(Tile(R.drawable.ic_calendar, "Apply leave", "For your child",
                green, green1) { web("/leave/", "Apply leave") })
            tiles.add(Tile(R.drawable.ic_calendar, "Examination", "Date sheet and exam details",
                navy7, navy1) { web("/examination/", "Examination") })
            tiles.add(Tile(R.drawable.ic_bell, "Complaints", "Send one and follow it",
                red, red1) { web("/my-portal/#complaints", "Complaints") })
            // The bus duty tile is hidden while a driver is in the parent view.
            if (Me.driver(this) && !Me.parentView(this))
                tiles.add(Tile(R.drawable.ic_bus, "School bus duty", "Your route and stops",
                    navy7, navy1) { Staff.bus(this)?.let { startActivity(it) } })
            tiles.add(Tile(R.drawable.ic_key, "Change PIN", "Choose a new PIN",
                green, green1) { web("/my-portal/#pin", "Change PIN") })
            // A teacher who is also a parent can step back into the teacher app.
            if (Me.staff(this))
                // Inserted at index 0 so the way back to the teacher app is the first tile.
                tiles.add(0, Tile(R.drawable.ic_check, "Teacher view", "Back to my teacher app",
                    navy7, gold1) { Me.setParentView(this, false); showTab("home") })
        } else {
            // A teacher who is also a parent can look at their children too.
            if (Me.parent(this))
                // Turning on the parent view, then reopening Home, redraws header and navigation
                // in the parent layout.
                tiles.add(Tile(R.drawable.ic_child, "Parent view", "See the app as a parent",
                    navy7, gold1) { Me.setParentView(this, true); showTab("home") })
            // For teachers, the parents of their own classes.
            tiles.add(Tile(R.drawable.ic_chat, "Chat", "Parents of your classes",
                navy7, navy1) { openChat() })
            tiles.add(Tile(R.drawable.ic_rupee, "Fees", "Fees and admit cards",
                amber, gold1) { web("/staff-fees/", "Fees") })
            tiles.add(Tile(R.drawable.ic_bus, "Track my bus", "School bus live",
                amber, gold1) { web("/track-bus/", "Track my bus") })
            tiles.add(Tile(R.drawable.ic_calendar, "Apply leave", "Coming soon",
                amber, gold1) { alert("Apply leave is coming in the next update: send today's tests and tomorrow's work, then apply.") })
            tiles.add(Tile(R.drawable.ic_calendar, "Examination", "Date sheet and exam details",
                navy7, navy1) { web("/examination/", "Examination") })
            tiles.add(Tile(R.drawable.ic_bell, "Complaints", "From parents, for you",
                red, red1) { web("/my-portal/#complaints", "Complaints") })
            if (Me.driver(this))
                tiles.add(Tile(R.drawable.ic_bus, "School bus", "Your route and stops",
                    navy7, navy1) { Staff.bus(this)?.let { startActivity(it) } })
            tiles.add(Tile(R.drawable.ic_bell, "Notifications", "Reminders for today",
                red, red1) { showTab("home") })
            tiles.add(Tile(R.drawable.ic_check, "Class attendance", "Your class, marked daily",
                navy7, navy1) { showTab("att") })
            tiles.add(Tile(R.drawable.ic_key, "Change PIN", "Choose a new PIN",
                green, green1) { web("/my-portal/#pin", "Change PIN") })
            tiles.add(Tile(R.drawable.ic_book, "Academics", "Today's work and office tests",
                amber, gold1) { openAcad() })
            tiles.add(Tile(R.drawable.ic_grid, "School portal", "Everything on the website",
                navy7, navy1) { web("/my-portal/", "My portal") })
        }

        // render as a 2-column tile grid
        var row: LinearLayout? = null
        // A new row starts at each even index, so 5 tiles give rows of 2, 2 and 1.
        tiles.forEachIndexed { i, t ->
            if (i % 2 == 0) {
                val r = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                row = r
                b.addView(r, lp(top = if (i == 0) 0 else 10))
            }
            val tile = LinearLayout(this)
            tile.orientation = LinearLayout.VERTICAL
            tile.background = round(Color.WHITE, 22)
            tile.setPadding(dp(16), dp(16), dp(16), dp(16))
            tile.elevation = dp(1).toFloat()
            tile.setOnClickListener { t.go() }
            val ic = FrameLayout(this)
            ic.background = round(t.fill, 14)
            ic.addView(icon(t.ic, t.fg, 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            tile.addView(ic, LinearLayout.LayoutParams(dp(44), dp(44)))
            tv(tile, t.title, 16f, ink, true, top = 12)
            tv(tile, t.sub, 13f, muted, top = 2)
            // row is set on the first pass, when i is 0, so it is never null here.
            row!!.addView(tile, LinearLayout.LayoutParams(0, -1, 1f).apply {
                if (i % 2 == 0) rightMargin = dp(5) else leftMargin = dp(5)
            })
        }
        // With an odd count, an empty weighted view keeps the last tile at half width instead of
        // stretching it across the row.
        if (tiles.size % 2 == 1) {
            val spacer = View(this)
            row!!.addView(spacer, LinearLayout.LayoutParams(0, 1, 1f).apply { leftMargin = dp(5) })
        }
        button(b, "Log out", Color.WHITE, red, 50, top = 18, stroke = line, size = 15f) { logout() }
        button(b, "Check for app update", Color.WHITE, navy7, 50, top = 10, stroke = line, size = 15f) {
            Updater.check(this, true)
        }
        // The version shown is the installed package's versionName.
        val ver = packageManager.getPackageInfo(packageName, 0).versionName
        tv(b, "Lucent Bloom Parents · version $ver", 12f, muted, top = 10).gravity = Gravity.CENTER
    }

    // ---------- web modules ----------

    fun web(path: String, title: String) {
        // Website pages open in WebActivity, which receives the site path as "to" and the title to
        // show.
        startActivity(Intent(this, WebActivity::class.java)
            .putExtra("to", path).putExtra("title", title))
    }

    // ---------- back button ----------

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While logged out, Back on a PIN or code step returns to the mobile entry instead of
        // leaving the app.
        if (Store.token(this) == null && tab == "setup") {
            showLogin()
            return
        }
        // Logged-in staff or parents go back to Home from any other tab; on Home, or for other
        // accounts, Back keeps its default behaviour.
        if (Store.token(this) != null && tab != "home" && (Me.staff(this) || Me.parent(this))) {
            showTab("home")
        } else {
            super.onBackPressed()
        }
    }
}
