/*
 * Builds the whole academics screen in code: a nav bar, a chooser row of children or classes, a
 * tab row, and a scrolling box that is cleared and redrawn on every change. load fetches the day's
 * homework and tests reply on a background thread and keeps it in data, then paintWho, paintTabs
 * and paint redraw from that snapshot. The fields sel, date, tab, part, openTest and showReport
 * decide what paint draws. Staff also get a diary from loadDiary, which feeds a write area that
 * opens other screens, and onResume reloads both after such a screen returns. Test actions and
 * parent replies post on background threads in the same way, then call load again.
 */
package com.belrarel.app

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.URLEncoder
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

// The academics screen: homework, classwork and office tests, seen either as a
// parent ("as" = parent) or as staff, class by class.
class HomeworkActivity : Activity() {

    // viewer
    private var asWho = "parent"
    /**
     * Id of the chosen child or class. It is sent with load, replaced by the reply's "sel",
     * matched against diary rows' "base" in staffBox, and sent as "kid" in sendReply. Starting
     * empty lets the server's reply fill it in.
     */
    private var sel = ""
    /**
     * Day to load. It starts empty, is replaced by the reply's "date", and the day arrows set it
     * to the reply's "prev" or "next" before reloading.
     */
    private var date = ""
    /**
     * "cw" is reached only through the homework page's classwork link, and paintTabs still
     * underlines HOMEWORK while it is set.
     */
    private var tab = "hw"           // "hw" | "cw" | "tests"
    /**
     * Stays empty until paintTests first runs, which turns any value other than "results" into
     * "tests".
     */
    private var part = ""            // "tests" | "results" on the tests tab
    /**
     * 0 means no result page. paintTests resets any id back to 0 when it is not in "past" or its
     * result is not out yet.
     */
    private var openTest = 0         // test whose result page is open
    /**
     * Only has an effect while openTest is set. Each back step clears this before it clears
     * openTest.
     */
    private var showReport = false
    /**
     * Generation counter. Each load takes a new value, and a reply whose value is older than gen
     * is dropped. After two quick day taps, only the second request paints.
     */
    private var gen = 0
    /**
     * Last successful reply from load. While null, paint draws nothing, and choosing another chip
     * sets it back to null so the loading text shows.
     */
    private var data: JSONObject? = null
    /**
     * Choices staged but not sent yet. They live only in this activity, survive repaints and
     * reloads, and are removed only after a successful send.
     */
    private val picked = HashMap<Int, String>() // id -> home/normal/strict

    // set when another screen is opened to write work, so the lists reload on return
    private var leftForWork = false
    /**
     * Set at the end of onCreate. Because of it, the onResume that follows creation does not
     * trigger a second load.
     */
    private var started = false
    // the staff diary (rows, classes, subjects), fetched in the background
    private var diary: JSONObject? = null

    /**
     * Fetches the diary for staff only; parents return at once. Unlike load there is no generation
     * check, so each reply that arrives sets diary. A failed reply leaves diary as it was.
     */
    private fun loadDiary() {
        if (asWho != "staff") return
        val t = Store.token(this)
        Thread {
            val r = Api.call("GET", "diary", t)
            runOnUiThread {
                // The reply can land after the screen has closed, so views are not touched then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (r.ok) {
                    diary = r.json
                    // redraw when the homework page is the one on screen
                    if (tab != "tests" && data != null) paint()
                }
            }
        }.start()
    }

    // opens the write screen for one class and subject, with what is already posted
    private fun openWrite(row: JSONObject, subject: String, post: JSONObject?) {
        // With no diary yet nothing opens, and leftForWork is left untouched.
        val d = diary ?: return
        leftForWork = true
        // When Staff.write gives no intent, nothing is started.
        val i = Staff.write(this) ?: return
        // Every JSON value goes out as text, and a missing array or object is sent as "[]" or
        // "{}". For example, with subject "" the "items" extra is always "[]", even when the row
        // has items.
        startActivity(i.putExtra("base", row.optString("base"))
            .putExtra("label", row.optString("label"))
            .putExtra("subject", subject)
            .putExtra("streams", row.optBoolean("streams"))
            .putExtra("day", d.optString("day"))
            .putExtra("subjects", (d.optJSONArray("subjects") ?: JSONArray()).toString())
            // the row's own items, only when a subject is given
            .putExtra("items", (if (subject.isNotEmpty() && row.has("items"))
                (row.optJSONArray("items") ?: JSONArray()) else JSONArray()).toString())
            .putExtra("items_map", (row.optJSONObject("items_map") ?: JSONObject()).toString())
            // the work already posted, if this opens an existing post
            .putExtra("post", (post ?: JSONObject()).toString()))
    }

    // one line in the work list: a subject not yet written, or one already sent
    private fun workLine(c: LinearLayout, title: String, sent: Boolean, go: () -> Unit) {
        // Adds a full-width, 48dp tappable row. A sent line gets a green tint and "Sent · Change",
        // an unsent one the grey page colour and "Write". The title takes the remaining width and
        // is cut to one line.
        val ctx = this
        c.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = round(if (sent) Color.parseColor("#E1F2E8") else bgc, 14)
            setPadding(dp(14), 0, dp(12), 0)
            setOnClickListener { go() }
            addView(TextView(ctx).apply {
                text = title; textSize = 15.5f; setTextColor(ink)
                setTypeface(Typeface.DEFAULT, Typeface.BOLD); maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(ctx).apply {
                text = if (sent) "Sent  ·  Change" else "Write"; textSize = 14f
                setTextColor(if (sent) Color.parseColor("#1E7A4C") else navy7)
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            })
        }, lp(h = dp(48), top = 8))
    }

    // the staff write area: upload a diary photo, or add today's work per subject
    private fun staffBox() {
        // The card and its header are drawn before the diary is checked, so the photo upload
        // button is there even while the subjects are still loading.
        val c = card(box, top = 10)
        val ctx = this
        c.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(ctx).apply {
                text = "Add today's work"; textSize = 16.5f; setTextColor(ink)
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(ctx).apply {
                text = "Upload diary photo"; textSize = 13f; setTextColor(navy7)
                setTypeface(Typeface.DEFAULT, Typeface.BOLD); background = round(navy1, 999); setPadding(dp(12), dp(7), dp(12), dp(7))
                // Setting leftForWork first makes onResume reload the lists and diary when the web
                // screen closes.
                setOnClickListener { leftForWork = true; startActivity(Intent(ctx, WebActivity::class.java).putExtra("to", "/post-homework/").putExtra("title", "Upload diary photo")) }
            })
        })

        val d = diary
        // diary is still null while loadDiary is running, or after it failed. On success loadDiary
        // repaints, which replaces this text.
        if (d == null) { tv(c, "Loading your subjects…", 14f, muted, top = 8); return }
        // A missing "can" also counts as false, so the write lines are drawn only when the diary
        // allows it.
        if (!d.optBoolean("can")) {
            tv(c, "Posting homework is not turned on for your account. Please ask the school office.", 14f, muted, top = 8); return
        }

        // the diary rows of the class open here
        val rows = d.optJSONArray("rows") ?: JSONArray()
        // Only whether this ends up null is used later, to decide on the fallback below.
        var found: JSONObject? = null
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            // Rows of other classes are skipped. Several rows may share the class, and each draws
            // its own lines.
            if (row.optString("base") != sel) continue
            found = row
            val posts = row.optJSONArray("posts") ?: JSONArray()
            val subject = row.optString("subject")
            // a subject with nothing posted yet
            if (subject.isNotEmpty() && posts.length() == 0)
                workLine(c, subject, false) { openWrite(row, subject, null) }
            // the posts already sent, each its own line
            for (p in 0 until posts.length()) {
                val pj = posts.getJSONObject(p)
                // Marks the stream when the post's class ends in " Arts" or " Science". For
                // example, class "XI Science" with subject "Physics" gives the line "Physics
                // (Science)". Other class names add nothing.
                val sec = pj.optString("class").let {
                    when {
                        it.endsWith(" Arts") -> " (Arts)"
                        it.endsWith(" Science") -> " (Science)"
                        else -> ""
                    }
                }
                // Reopening a post passes the post's own subject and JSON, so the write screen
                // starts from what was sent.
                workLine(c, pj.optString("subject") + sec, true) {
                    openWrite(row, pj.optString("subject"), pj)
                }
            }
            // a row without a fixed subject lets any subject be chosen
            if (subject.isEmpty())
                // A row with no fixed subject gets this line after any lines for its sent posts.
                workLine(c, "Another subject", false) { openWrite(row, "", null) }
        }
        if (found == null) {
            // Fallback when no diary row matches the class: look it up in "classes", taking the
            // last match if the class appears twice.
            val classes = d.optJSONArray("classes") ?: JSONArray()
            val one = (0 until classes.length()).map { classes.getJSONObject(it) }
                .lastOrNull { it.optString("base") == sel }
            // Only an office account with a known class gets a line. It opens with an empty
            // subject, so no items are passed.
            if (d.optBoolean("office") && one != null) {
                tv(c, "This class is not in your name. As the office you can still write for any subject.", 13.5f, muted, top = 6)
                workLine(c, "Choose a subject", false) { openWrite(one, "", null) }
            } else
                tv(c, "No subject of this class is in your name. Choose your class above.", 14f, muted, top = 8)
        }
    }

    // TODAY'S WORK | OFFICE TESTS, one underline under the active one.
    private fun twoTabs(onTests: Boolean, goWork: () -> Unit, goTests: () -> Unit): LinearLayout {
        // Two tabs whose underline is exactly as wide as the label. Only the inactive tab is
        // clickable. onCreate uses this row only for staff opened on tests only.
        val ctx = this
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE)
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(dp(14), dp(2), dp(14), 0)
                listOf(Triple("TODAY'S WORK", !onTests, goWork),
                       Triple("OFFICE TESTS", onTests, goTests)).forEach { (label, active, go) ->
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        val l = TextView(ctx).apply {
                            text = label; textSize = 13.5f; letterSpacing = 0.03f; maxLines = 1
                            setTextColor(if (active) ink else muted)
                            setTypeface(Typeface.DEFAULT, Typeface.BOLD); setPadding(0, dp(12), 0, dp(9))
                        }
                        addView(l, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                        // Measuring with UNSPECIFIED specs gives the label's natural width before
                        // any layout pass, and the underline's LayoutParams need that width when
                        // they are created.
                        l.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                        addView(View(ctx).apply { setBackgroundColor(if (active) navy7 else Color.TRANSPARENT) },
                            LinearLayout.LayoutParams(l.measuredWidth, dp(3)))
                        if (!active) setOnClickListener { go() }
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { rightMargin = dp(24) })
                }
            })
            // A 1dp divider under the whole tab row.
            addView(View(ctx).apply { setBackgroundColor(line) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
        }
    }

    /**
     * Back closes layers from the inside out: report, then result page, then classwork. Only after
     * that does it leave the screen.
     */
    override fun onBackPressed() {
        // a result page (or its report) is open: close that first
        if (openTest != 0 && tab == "tests") {
            // From the report, two presses are needed: the first returns to the marks, the second
            // to the result tiles.
            if (showReport) showReport = false else openTest = 0
            paint(); return
        }
        // inside the classwork page, go back to homework instead of leaving
        if (tab == "cw") {
            // Classwork returns to homework at the top of the page. Any other page goes to the
            // default back handling.
            tab = "hw"; paintTabs(); paint(); scroll.scrollTo(0, 0)
        } else super.onBackPressed()
    }

    /**
     * These views are set in onCreate before load or paint first runs, and every paint clears box.
     */
    private lateinit var box: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var whoRow: LinearLayout
    private lateinit var whoScroll: HorizontalScrollView
    private lateinit var tabs: LinearLayout

    // palette
    private val navy9 = Color.parseColor("#0B1A36")
    /**
     * navy7 is the accent used for active tabs, chips, buttons and headings across the screen.
     */
    private val navy7 = Color.parseColor("#1C335E")
    private val navy1 = Color.parseColor("#E5EAF3")
    private val goldL = Color.parseColor("#E6BF55")
    private val gold1 = Color.parseColor("#F8EED2")
    private val bgc   = Color.parseColor("#F3F4F7")
    private val ink   = Color.parseColor("#141B2D")
    private val body2 = Color.parseColor("#2E3547")
    private val muted = Color.parseColor("#5A6275")
    private val line  = Color.parseColor("#E1E4EB")
    private val red   = Color.parseColor("#A23B3B")
    private val amber = Color.parseColor("#8A5A00")

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(14) = 38.5, which
     * becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Rounded fill, with the radius in dp; the file passes 999 for pill shapes. The border is
     * drawn only when stroke is non-zero, so a stroke colour of 0 means no border. The stroke
     * width sw is in dp.
     */
    private fun round(fill: Int, r: Int, stroke: Int = 0, sw: Int = 1) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(r).toFloat(); if (stroke != 0) setStroke(dp(sw), stroke)
    }
    /**
     * LinearLayout params that default to full width and wrapped height. The top margin is in dp
     * and weight is passed straight through.
     */
    private fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT,
                   h: Int = ViewGroup.LayoutParams.WRAP_CONTENT, top: Int = 0, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, h, weight).apply { topMargin = dp(top) }
    /**
     * Wrapped width and height, with an optional top margin in dp.
     */
    private fun wrap(top: Int = 0) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(top) }

    /**
     * Adds a full-width text view with 1.2× line spacing and returns it, so callers can make it
     * selectable, centred or clickable afterwards.
     */
    private fun tv(parent: LinearLayout, t: String, size: Float, color: Int,
                   bold: Boolean = false, top: Int = 0): TextView {
        val v = TextView(this).apply {
            text = t; textSize = size; setTextColor(color)
            if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setLineSpacing(0f, 1.2f)
        }
        parent.addView(v, lp(top = top)); return v
    }

    /**
     * Adds a rounded, padded, vertical panel to parent and returns it, so callers fill it with
     * their own rows.
     */
    private fun card(parent: LinearLayout, top: Int = 10, fill: Int = Color.WHITE): LinearLayout {
        val c = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; background = round(fill, 20)
            setPadding(dp(16), dp(14), dp(16), dp(14)); elevation = dp(1).toFloat()
        }
        parent.addView(c, lp(top = top)); return c
    }

    /**
     * Builds a one-line bold pill but does not add it anywhere; the caller places it.
     */
    private fun pillText(t: String, fill: Int, fg: Int) = TextView(this).apply {
        text = t; textSize = 12.5f; setTextColor(fg); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        background = round(fill, 999); setPadding(dp(10), dp(4), dp(10), dp(4)); maxLines = 1
    }

    /**
     * Reads the extras "as", "sel", "tab" and "only_tests", builds the view tree in code, then
     * starts the first fetches.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = navy9
        // Any value other than "staff", including a missing one, opens the parent view.
        asWho = if (intent.getStringExtra("as") == "staff") "staff" else "parent"
        sel = intent.getStringExtra("sel") ?: ""
        // The extra only chooses the starting tab; the tab row still lets the user switch.
        val goTests = intent.getStringExtra("tab") == "tests"
        if (goTests) tab = "tests"
        // opened for office tests only
        val onlyTests = intent.getBooleanExtra("only_tests", false)

        val ctx = this
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bgc) }

        // nav bar
        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(navy7); setPadding(dp(6), dp(6), dp(16), dp(6))
            addView(TextView(ctx).apply { text = "‹"; textSize = 32f; setTextColor(Color.WHITE)
                gravity = Gravity.CENTER; contentDescription = "Back"; setOnClickListener { finish() } }, LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(ctx).apply { text = "Academics"; textSize = 18f; setTextColor(Color.WHITE)
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD) })
                addView(TextView(ctx).apply {
                    text = if (asWho == "parent") "Homework and office tests of your child"
                           else if (onlyTests) "Upcoming, scheduled and results, class by class"
                           else "What parents see, class by class"
                    textSize = 12.5f; setTextColor(Color.parseColor("#C9D3E6"))
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, lp())

        // child or class chooser, shown only when there is more than one
        whoScroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
        // Chips are added later by paintWho each time a reply arrives.
        whoRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(14), dp(12), dp(6), 0) }
        whoScroll.addView(whoRow)
        // The chooser sits right under the nav bar and is hidden by paintWho when there is one
        // entry or none.
        root.addView(whoScroll, lp())

        // HOMEWORK | OFFICE TESTS
        tabs = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(14), dp(4), dp(14), 0) }
        // Refilled by paintTabs, because the tests count and the underline change.
        root.addView(tabs, lp())

        // tests only: no tab row
        if (onlyTests) tabs.visibility = View.GONE
        // Divider between the fixed header and the scrolling content.
        root.addView(View(ctx).apply { setBackgroundColor(line) }, lp(h = dp(1)))

        // box inside scroll is the only part that paint clears and redraws.
        scroll = ScrollView(ctx)
        box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(12), dp(14), dp(28)) }
        scroll.addView(box)
        // Height 0 with weight 1 lets the scroll area take all the space left under the header.
        root.addView(scroll, lp(h = 0, weight = 1f))

        // staff opened on tests only: today's work and office tests as two tabs
        if (onlyTests && asWho == "staff") {
            root.addView(twoTabs(true, { finish(); overridePendingTransition(0, 0) },
                {}), 1, lp())
        }

        // paintTabs runs here with data still null, so the tests count is 0 until load repaints.
        // load and loadDiary then run side by side.
        setContentView(root)
        paintTabs()
        load()
        loadDiary()
        started = true
    }

    /**
     * onResume also runs right after onCreate, which is why started is checked.
     */
    override fun onResume() {
        super.onResume()
        // back from writing work: pull the fresh lists
        if (started && leftForWork) { leftForWork = false; load(); loadDiary() }
    }

    /**
     * Shows "Loading…" only when there is no data, so changing the day keeps the old page on
     * screen until the reply lands.
     */
    private fun load() {
        val g = ++gen
        if (data == null) { box.removeAllViews(); tv(box, "Loading…", 15f, muted) }
        // Both values are URL-encoded, so a sel of "8 A" is sent as "8+A". Empty values are sent
        // empty, which leaves the choice to the server.
        val q = "hw?as=$asWho&sel=${URLEncoder.encode(sel, "UTF-8")}&date=${URLEncoder.encode(date, "UTF-8")}"
        val t = Store.token(this)
        Thread {
            val r = Api.call("GET", q, t)
            runOnUiThread {
                // Drops replies for closed screens and any reply older than the latest load.
                if (isFinishing || isDestroyed || g != gen) return@runOnUiThread
                // A 401 status closes the screen after a toast.
                if (r.code == 401) { Toast.makeText(this, "Please log in again.", Toast.LENGTH_LONG).show(); finish(); return@runOnUiThread }
                // On error the page shows the message and a retry button that calls load again.
                // data keeps its earlier value.
                if (!r.ok) { box.removeAllViews(); tv(box, r.error, 15f, red)
                    box.addView(Button(this).apply { text = "Try again"; isAllCaps = false
                        textSize = 15f; setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                        background = round(navy7, 16); stateListAnimator = null; setOnClickListener { load() } }, lp(h = dp(50), top = 12))
                    return@runOnUiThread }
                data = r.json
                // The server's chosen child or class and day are adopted, so later reloads, day
                // steps and replies use them.
                sel = r.json.optString("sel"); date = r.json.optString("date")
                paintWho(); paintTabs(); paint()
            }
        }.start()
    }

    /**
     * Rebuilds the chips from the reply's "who" list. Each chip carries its id in tag, which
     * paintWhoQuick relies on.
     */
    private fun paintWho() {
        val who = data?.optJSONArray("who") ?: JSONArray()
        whoRow.removeAllViews()
        // a single entry needs no chooser
        whoScroll.visibility = if (who.length() > 1) View.VISIBLE else View.GONE
        var selected: View? = null
        for (i in 0 until who.length()) {
            // A chip is chosen when its "id" equals sel.
            val w = who.getJSONObject(i); val on = w.optString("id") == sel
            val chip = TextView(this).apply {
                text = w.optString("label"); textSize = 14.5f; setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                maxLines = 1
                setTextColor(if (on) Color.WHITE else ink)
                background = round(if (on) navy7 else Color.WHITE, 999, if (on) 0 else line, 2)
                setPadding(dp(16), dp(9), dp(16), dp(9)); tag = w.optString("id")
                // Clearing data makes load show the loading text, and paintWhoQuick moves the
                // highlight before the reply arrives. Tapping the chip that is already chosen does
                // nothing.
                setOnClickListener { if (!on) { sel = w.optString("id"); data = null; paintWhoQuick() ; load() } }
            }
            if (on) selected = chip
            whoRow.addView(chip, wrap().apply { rightMargin = dp(8) })
        }
        // bring the chosen chip into view
        selected?.let { chip ->
            whoScroll.post { whoScroll.smoothScrollTo(
                (chip.left - dp(40)).coerceAtLeast(0), 0) }
        }
    }

    // shows the tapped chip as chosen at once, before its reply lands
    private fun paintWhoQuick() {
        // Expects every child to be a TextView whose tag is its id, as paintWho builds them. Only
        // the colours and backgrounds change.
        for (i in 0 until whoRow.childCount) (whoRow.getChildAt(i) as TextView).apply {
            val on = tag == sel
            setTextColor(if (on) Color.WHITE else ink)
            background = round(if (on) navy7 else Color.WHITE, 999, if (on) 0 else line, 2)
        }
    }

    // Test ids already seen on this phone, stored as prefix + id.
    private fun seenSet(): HashSet<String> {
        // Returns a copy, because the set SharedPreferences returns must not be changed in place.
        // A missing entry gives an empty set.
        val p = getSharedPreferences("j2sbus", MODE_PRIVATE)
        return HashSet(p.getStringSet("seenTests", emptySet()) ?: emptySet())
    }
    /**
     * Counts entries whose prefix plus id is not in seen, and a null list counts 0. The prefixes
     * keep the same id apart across lists: id 12 upcoming is "u12" and id 12 scheduled is "f12".
     */
    private fun unseen(arr: JSONArray?, pre: String, seen: Set<String>): Int {
        var n = 0
        if (arr != null) for (i in 0 until arr.length())
            if (!seen.contains(pre + arr.getJSONObject(i).optInt("id"))) n++
        return n
    }
    // remembers every test in the list as seen, saving only when something changed
    private fun markSeen(arr: JSONArray?, pre: String) {
        // Null or empty lists change nothing and write nothing.
        if (arr == null || arr.length() == 0) return
        val seen = seenSet(); var changed = false
        for (i in 0 until arr.length())
            // add is true only for ids not stored yet, so a list that is all seen never writes.
            if (seen.add(pre + arr.getJSONObject(i).optInt("id"))) changed = true
        if (changed) getSharedPreferences("j2sbus", MODE_PRIVATE)
            .edit().putStringSet("seenTests", seen).apply()
    }

    /**
     * Rebuilds the HOMEWORK and OFFICE TESTS tabs, with a red count of unseen upcoming and
     * scheduled tests on the second.
     */
    private fun paintTabs() {
        // Read once and shared by both counts below.
        val seen = seenSet()
        // unseen upcoming and scheduled tests, shown as a count on the tests tab
        val testNew = unseen(data?.optJSONArray("upcoming"), "u", seen) +
                      unseen(data?.optJSONArray("coming"), "f", seen)
        tabs.removeAllViews()
        // HOMEWORK also shows as active while tab is "cw".
        listOf("hw" to "HOMEWORK", "tests" to "OFFICE TESTS").forEach { (key, label) ->
            val active = tab == key || (key == "hw" && tab == "cw")
            // the label and its count side by side, the underline below them
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                val row = LinearLayout(this@HomeworkActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(10), 0, dp(8))
                    addView(TextView(this@HomeworkActivity).apply {
                        text = label; textSize = 13.5f; letterSpacing = 0.03f; maxLines = 1
                        setTextColor(if (active) ink else muted)
                        setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    })
                    // The badge appears only when the count is above 0, and only on the tests tab.
                    if (key == "tests" && testNew > 0)
                        addView(TextView(this@HomeworkActivity).apply {
                            text = testNew.toString(); textSize = 11.5f; gravity = Gravity.CENTER
                            setTextColor(Color.WHITE)
                            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                            background = round(red, 999)
                            setPadding(dp(6), dp(1), dp(6), dp(1))
                            minWidth = dp(20)
                        }, wrap().apply { leftMargin = dp(5) })
                }
                addView(row, wrap())
                // the underline is as wide as the label row, not the whole tab
                row.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                // Measured as in twoTabs, so the underline covers both the label and its badge.
                val width = row.measuredWidth
                addView(View(this@HomeworkActivity).apply { setBackgroundColor(if (active) navy7 else Color.TRANSPARENT) },
                    LinearLayout.LayoutParams(width, dp(3)))
                // From classwork, tapping HOMEWORK still switches, because "cw" differs from "hw".
                // Tapping the tab that is already shown does nothing.
                setOnClickListener {
                    if (tab != key) { tab = key; paintTabs(); paint(); scroll.scrollTo(0, 0) }
                }
            }
            tabs.addView(cell, wrap().apply { rightMargin = dp(20) })
        }
    }

    /**
     * Redraws box from data. Tests go to paintTests, and homework or classwork are drawn here: the
     * day stepper, the staff box, one card per subject, the books list, the classwork link and
     * cards for tests that are due soon.
     */
    private fun paint() {
        val j = data ?: return
        val ctx = this
        // Cleared before the tests check, so paintTests also starts from an empty box.
        box.removeAllViews()

        // Office tests have their own page.
        if (tab == "tests") { paintTests(j); return }

        // Classwork page header; tapping it goes back to homework.
        if (tab == "cw") {
            // On classwork a header is added above the day stepper, and the whole header is the
            // way back.
            box.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, 0, dp(10))
                setOnClickListener { tab = "hw"; paintTabs(); paint(); scroll.scrollTo(0, 0) }
                addView(TextView(ctx).apply {
                    text = "‹"; textSize = 24f; setTextColor(navy7); setPadding(0, 0, dp(8), dp(3))
                })
                addView(LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL
                    addView(TextView(ctx).apply {
                        text = "Classwork"; textSize = 18f; setTextColor(ink)
                        setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    })
                    addView(TextView(ctx).apply {
                        text = "What was done in class. Tap to go back to homework."; textSize = 12.5f
                        setTextColor(muted)
                    })
                })
            }, lp())
        }

        // Day stepper: previous day, the day shown, next day.
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = round(Color.WHITE, 16); setPadding(dp(4), dp(2), dp(4), dp(2))
            elevation = dp(1).toFloat()
        }
        // An empty "next" means there is no later day to show.
        val next = j.optString("next")
        bar.addView(TextView(ctx).apply { text = "‹"; textSize = 28f; gravity = Gravity.CENTER
            setTextColor(navy7); contentDescription = "Day before"
            // Takes the reply's "prev" day and reloads. The old page stays on screen until the new
            // reply is painted.
            setOnClickListener { date = j.optString("prev"); load() } },
            LinearLayout.LayoutParams(dp(48), dp(46)))
        bar.addView(TextView(ctx).apply {
            // For example, day "Monday" with "today" true reads "Monday  ·  Today".
            text = j.optString("day") + if (j.optBoolean("today")) "  ·  Today" else ""
            textSize = 15.5f; gravity = Gravity.CENTER; setTextColor(ink)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // no next day: the arrow is greyed and does nothing
        bar.addView(TextView(ctx).apply { text = "›"; textSize = 28f; gravity = Gravity.CENTER
            setTextColor(if (next.isNotEmpty()) navy7 else line)
            contentDescription = "Next day"
            if (next.isNotEmpty()) setOnClickListener { date = next; load() } },
            LinearLayout.LayoutParams(dp(48), dp(46)))
        box.addView(bar, lp())
        // The write area shows for staff on homework only, not on classwork, and sits under the
        // stepper.
        if (asWho == "staff" && tab == "hw") staffBox()

        // The same card loop serves both pages; only the array key changes.
        val hw = j.optJSONArray(if (tab == "cw") "cw" else "hw") ?: JSONArray()
        if (hw.length() == 0) {
            card(box, 10).apply {
                tv(this, if (tab == "cw") "No classwork is posted for this day yet." else "No homework is posted for this day yet.", 15f, muted)
                // The afternoon hint appears only when the shown day is today.
                if (j.optBoolean("today")) tv(this, "Teachers post it after school. Please check again in the afternoon, or press ‹ to see the day before.", 13.5f, muted, top = 4)
            }
        }
        // books to bring, each name once, listed at the foot of the page
        val bringAll = LinkedHashSet<String>()
        // one card per subject
        for (i in 0 until hw.length()) {
            // Each entry gives "subject", "text" and, on homework, an optional "bring" list.
            val it = hw.getJSONObject(i)
            card(box, 10).apply {
                tv(this, it.optString("subject"), 15.5f, navy7, true)
                tv(this, it.optString("text"), 15f, body2, top = 4).setTextIsSelectable(true)
                val bring = it.optJSONArray("bring")
                if (tab == "hw" && bring != null && bring.length() > 0) {
                    // shown under the subject, and gathered for the list below
                    val names = (0 until bring.length()).map { bring.getString(it).also { n -> bringAll.add(n.trim()) } }
                    addView(TextView(ctx).apply { text = "Bring tomorrow: " + names.joinToString(", ")
                        textSize = 13.5f; setTextColor(amber); background = round(gold1, 10)
                        setPadding(dp(10), dp(6), dp(10), dp(6)) }, wrap(top = 8))
                }
            }
        }
        // every book for tomorrow, numbered
        if (tab == "hw" && bringAll.isNotEmpty()) {
            card(box, 10).apply {
                tv(this, "Books and notebooks to bring tomorrow", 15.5f, navy7, true)
                var n = 0
                // ++n runs before top is worked out, so the first line has n = 1 and a 6dp gap,
                // and later lines get 3dp. Three books read "1.", "2.", "3.".
                for (name in bringAll) tv(this, "${++n}.  $name", 15f, body2, top = if (n == 1) 6 else 3)
            }
        }
        // a link to the classwork page, when there is classwork for the day
        val cwj = j.optJSONArray("cw") ?: JSONArray()
        // The link appears only on homework, and only when the classwork array is not empty.
        if (tab == "hw" && cwj.length() > 0) {
            box.addView(TextView(ctx).apply {
                text = "See what was done in class  ›"; textSize = 13.5f; setTextColor(muted)
                gravity = Gravity.CENTER; setPadding(0, dp(14), 0, dp(12))
                setOnClickListener { tab = "cw"; paintTabs(); paint(); scroll.scrollTo(0, 0) }
            }, lp(top = 6))
        }

        // On today's page, tests set for today or tomorrow are pointed out,
        // each card leading to the office tests tab.
        if (tab == "hw" && j.optBoolean("today")) {
            // Only the reply's "short" labels "Today" and "Tomorrow" count, as exact strings.
            // Other scheduled tests are left for the tests tab.
            val coming = j.optJSONArray("coming") ?: JSONArray()
            for (i in 0 until coming.length()) {
                val c = coming.getJSONObject(i)
                if (c.optString("short") != "Tomorrow" && c.optString("short") != "Today") continue
                card(box, 10, navy7).apply {
                    // For example, short "Tomorrow" and subject "Maths" give "Test tomorrow:
                    // Maths".
                    tv(this, "Test ${c.optString("short").lowercase()}: ${c.optString("subject")}", 16f, Color.WHITE, true)
                    if (c.optString("syllabus").isNotEmpty())
                        tv(this, c.optString("syllabus"), 14f, Color.parseColor("#D7DFEE"), top = 3)
                    tv(this, "See office tests  →", 14f, goldL, true, top = 6)
                    setOnClickListener { tab = "tests"; paintTabs(); paint(); scroll.scrollTo(0, 0) }
                }
            }
        }
    }

    // ----- Office tests

    private fun testCard(t: JSONObject, kind: String) {
        // kind is "fixed" for scheduled tests, "upcoming" for undated ones, or "results" for
        // finished tests shown to staff. It picks the pill colour, the syllabus label, the result
        // line and the staff button.
        val ctx = this
        card(box, top = 10).apply {
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(TextView(ctx).apply {
                    text = t.optString("subject"); textSize = 16f; setTextColor(navy7)
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // a scheduled test today or tomorrow gets a gold pill
                val soon = kind == "fixed" && (t.optString("short") == "Today" || t.optString("short") == "Tomorrow")
                // Scheduled tests due today or tomorrow get gold; every other pill is navy.
                addView(pillText(t.optString("short"),
                    if (soon) gold1 else navy1, if (soon) amber else navy7), wrap().apply { leftMargin = dp(8) })
            })
            // The class name is shown only to staff, and marks only when "max" is above 0. For
            // example, day "Monday" for a parent with max 25 gives "Monday  ·  25 marks". Empty
            // parts are dropped, so no stray separators appear.
            val bits = listOf(t.optString("day"),
                if (asWho == "staff") t.optString("class") else "",
                if (t.optInt("max") > 0) "${t.optInt("max")} marks" else "")
            val line = bits.filter { it.isNotEmpty() }.joinToString("  ·  ")
            // When every part is empty, the line is left out.
            if (line.isNotEmpty()) tv(this, line, 13.5f, muted, top = 4)
            if (t.optString("syllabus").isNotEmpty()) {
                // an upcoming test is held after the chapter or revision named here
                val label = if (kind == "upcoming") "Test will be held after" else "Syllabus"
                tv(this, label, 13f, ink, true, top = 8)
                tv(this, t.optString("syllabus"), 15f, body2, top = 1).setTextIsSelectable(true)
            }
            // Used for staff, who see finished tests as plain cards with this fixed line.
            if (kind == "results") tv(this, "Result not announced yet.", 13.5f, muted, top = 8)
            // staff closing an upcoming test and assigning its date
            if (kind == "upcoming" && asWho == "staff" && t.optBoolean("can")) {
                addView(Button(ctx).apply {
                    text = "Mark as completed and assign the test date"; isAllCaps = false; textSize = 14.5f
                    setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    background = round(navy7, 14); stateListAnimator = null
                    // The id and subject are passed on, so the dialog can post the action and name
                    // the subject in its message.
                    setOnClickListener { pickDate(t.optInt("id"), t.optString("subject")) }
                }, lp(h = dp(46), top = 12))
            }
        }
    }

    // A result tile: subject, day, and one line saying whether the result is
    // out. When it is out, the tile opens the result page.
    private fun resultTile(t: JSONObject) {
        // Parents see these tiles in the results list. Only tiles whose result is out can be
        // tapped.
        card(box, top = 10).apply {
            resultHead(this, t, false)
            val out = t.optBoolean("result_out")
            val reply = t.optString("reply")
            // Not out gives "not announced". Out with no reply gives "tap to see marks". Out with
            // a reply sent gives "response sent".
            val note = when {
                !out -> "Result not announced yet."
                reply.isEmpty() -> "Result is out  ·  tap to see marks"
                else -> "Result is out  ·  response sent"
            }
            tv(this, note, 13.5f, if (out) ink else muted, bold = out, top = 4)
            if (out) {
                isClickable = true; isFocusable = true
                // Opens the marks view rather than the report, at the top of the page.
                setOnClickListener { openTest = t.optInt("id"); showReport = false; paint(); scroll.scrollTo(0, 0) }
            }
        }
    }

    // subject and pill of a test; when full, also the day, marks and syllabus
    private fun resultHead(c: LinearLayout, t: JSONObject, full: Boolean) {
        // Adds a subject row with a navy pill to c. With full set, it also adds the day and marks
        // line and the syllabus.
        val ctx = this@HomeworkActivity
        c.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(ctx).apply {
                text = t.optString("subject"); textSize = 16f; setTextColor(navy7)
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(pillText(t.optString("short"), navy1, navy7), wrap().apply { leftMargin = dp(8) })
        })
        if (!full) return
        val bits = listOf(t.optString("day"),
            if (t.optInt("max") > 0) "${t.optInt("max")} marks" else "")
        // Unlike testCard, this line is added even when day and marks are both empty.
        tv(c, bits.filter { it.isNotEmpty() }.joinToString("  ·  "), 13.5f, muted, top = 4)
        if (t.optString("syllabus").isNotEmpty()) {
            tv(c, "Syllabus", 13f, ink, true, top = 8)
            tv(c, t.optString("syllabus"), 15f, body2, top = 1)
        }
    }

    // whole numbers without a trailing ".0"
    private fun num(v: Double): String = if (v == Math.floor(v)) "${v.toLong()}" else "$v"

    // one row of the report: label and figure, then a divider
    private fun reportLine(c: LinearLayout, label: String, value: String) {
        // Adds the label on the left taking the free width, the bold figure on the right, and a
        // divider after each row.
        val ctx = this@HomeworkActivity
        c.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(7), 0, dp(7))
            addView(TextView(ctx).apply {
                text = label; textSize = 14.5f; setTextColor(muted)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(ctx).apply {
                text = value; textSize = 14.5f; setTextColor(ink)
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            })
        })
        // -1 is MATCH_PARENT, so the divider spans the card.
        c.addView(View(ctx).apply { setBackgroundColor(line) }, LinearLayout.LayoutParams(-1, dp(1)))
    }

    // The result of one test as its own page, with a back link at the top.
    // It shows the marks, or the full report when showReport is set.
    private fun resultPage(t: JSONObject) {
        // The back link's text and action match onBackPressed: from the report it goes back to the
        // marks, otherwise to all results.
        tv(box, if (showReport) "‹  Back" else "‹  All results", 15f, navy7, true, top = 10)
            .apply {
                setPadding(0, dp(6), dp(12), dp(6)); isClickable = true; isFocusable = true
                setOnClickListener {
                    if (showReport) showReport = false else openTest = 0
                    paint()
                }
            }
        card(box, top = 6).apply {
            resultHead(this, t, full = true)
            val absent = t.optBoolean("absent")
            // Missing marks read as 0.0, and a missing max reads as 0.
            val marks = t.optDouble("marks", 0.0)
            val max = t.optInt("max")
            if (showReport) {
                tv(this, "Test report", 14f, ink, true, top = 12)
                reportLine(this, "Marks obtained", if (absent) "Absent" else num(marks))
                if (max > 0) reportLine(this, "Maximum marks", "$max")
                // Percentage and remark appear only when the reply carries "pct" and the child was
                // not absent.
                if (!absent && t.has("pct")) {
                    reportLine(this, "Percentage", "${t.optInt("pct")}%")
                    reportLine(this, "Remark", t.optString("remark"))
                }
                if (!absent) {
                    // A missing highest or average reads as 0.
                    reportLine(this, "Highest in class", num(t.optDouble("high", 0.0)))
                    reportLine(this, "Class average", num(t.optDouble("avg", 0.0)))
                }
                if (t.optString("note").isNotEmpty()) {
                    tv(this, "Teacher's note", 13f, ink, true, top = 10)
                    tv(this, t.optString("note"), 15f, body2, top = 1)
                }
                // apply is inline, so this return leaves resultPage. The report view therefore has
                // no big marks, report button or reply box.
                return
            }
            // the marks large, with the remark and percentage below
            tv(this, if (absent) "Absent" else if (max > 0) "${num(marks)} / $max" else num(marks),
                34f, navy7, true, top = 14).apply { gravity = Gravity.CENTER }
            if (!absent && t.has("pct")) {
                tv(this, t.optString("remark"), 18f, ink, true, top = 2).apply { gravity = Gravity.CENTER }
                tv(this, "${t.optInt("pct")}%", 13.5f, muted, top = 2).apply { gravity = Gravity.CENTER }
            }
            addView(Button(this@HomeworkActivity).apply {
                text = "View test report"; isAllCaps = false; textSize = 14.5f
                setTextColor(navy7); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                background = round(Color.WHITE, 14, line, 2); stateListAnimator = null
                setOnClickListener { showReport = true; paint(); scroll.scrollTo(0, 0) }
            }, lp(h = dp(46), top = 12))
            // replyBox adds its own card to box, so it appears below this card rather than inside
            // it.
            replyBox(t)
        }
    }

    // The parent's response to the result. An option is picked, its meaning is
    // shown under it, and once confirmed it is sent and cannot be changed.
    private fun replyBox(t: JSONObject) {
        // id keys the staged pick, and a non-empty reply means the answer is already sent and
        // fixed.
        val id = t.optInt("id")
        val reply = t.optString("reply")
        // a discussed result with no response sent gets no box
        if (t.optBoolean("discussed") && reply.isEmpty()) return
        // Options are kept as key, label and meaning. The key is what gets sent and staged.
        card(box, top = 10).apply {
            tv(this, "Your response to the teacher", 14f, ink, true)
            val options = listOf(
                Triple("home", "No need", "We have discussed this result with our child at home. No action is needed from the teacher."),
                Triple("normal", "Normal action", "The teacher may take the usual corrective steps with our child."),
                Triple("strict", "Be strict", "We request the teacher to be strict with our child, so that our child takes studies seriously."),
            )
            // A sent reply wins. Otherwise the local pick for this test is shown, or nothing.
            val staged = reply.ifEmpty { picked[id] ?: "" }
            // three equal cells
            addView(LinearLayout(this@HomeworkActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                options.forEachIndexed { i, (key, label, _) ->
                    val on = staged == key
                    addView(TextView(this@HomeworkActivity).apply {
                        // The tick marks only a sent answer. The other options are greyed once one
                        // is sent.
                        text = (if (on && reply.isNotEmpty()) "✓ " else "") + label
                        textSize = 13.5f; gravity = Gravity.CENTER
                        setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                        setTextColor(if (reply.isNotEmpty() && !on) muted else ink)
                        background = round(if (on) navy1 else Color.WHITE, 18,
                            if (on) navy7 else line, 2)
                        setPadding(dp(6), dp(8), dp(6), dp(8)); minHeight = dp(40)
                        contentDescription = label + if (on) ", selected" else ""
                        // Once a reply exists the cells cannot be tapped.
                        if (reply.isEmpty()) {
                            isClickable = true; isFocusable = true
                            // Picking only stages and repaints; nothing is sent until Confirm.
                            setOnClickListener { picked[id] = key; paint() }
                        }
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { if (i > 0) leftMargin = dp(6) })
                }
            }, lp(top = 8))
            // With nothing staged, the card ends with a hint and no Confirm button.
            val pick = options.firstOrNull { it.first == staged }
            if (pick == null) {
                tv(this, "Tap one to see what it means.", 12.5f, muted, top = 8); return
            }
            tv(this, pick.third, 13.5f, ink, top = 8)
            if (reply.isNotEmpty()) {
                tv(this, "Sent to the teacher. It cannot be changed now.", 12.5f, muted, top = 6)
                return
            }
            addView(Button(this@HomeworkActivity).apply {
                text = "Confirm"; isAllCaps = false; textSize = 14.5f; setTextColor(Color.WHITE)
                setTypeface(Typeface.DEFAULT, Typeface.BOLD); background = round(navy7, 12)
                stateListAnimator = null
                // The button is disabled at once, so a second tap on it cannot send again before
                // the reload repaints.
                setOnClickListener { isEnabled = false; sendReply(id, pick.first) }
            }, lp(h = dp(44), top = 8))
            tv(this, "Not sent yet. After you confirm, it cannot be changed.", 12.5f, muted, top = 6)
        }
    }

    /**
     * Posts the test id, the chosen child as "kid" and the reply key. Either way it ends with
     * load. On failure the staged pick stays, so the choice is still shown after the reload.
     */
    private fun sendReply(id: Int, key: String) {
        val t = Store.token(this)
        Thread {
            val r = Api.call("POST", "test/reply", t,
                JSONObject().put("id", id).put("kid", sel).put("reply", key))
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (!r.ok) {
                    // The error comes from the reply's error text.
                    AlertDialog.Builder(this).setMessage(r.error).setPositiveButton("OK", null).show()
                    load(); return@runOnUiThread
                }
                // After success the server's reply replaces the staged pick.
                picked.remove(id)
                Toast.makeText(this, "Your response has been sent to the teacher.", Toast.LENGTH_LONG).show()
                load()
            }
        }.start()
    }

    // Posts a staff test action; on success shows the message and reloads.
    private fun post(body: JSONObject, ok: String) {
        // Sends staff test actions: "done" from pickDate and "add" from addUpcoming. On success it
        // toasts the message and reloads.
        val t = Store.token(this)
        Thread {
            val r = Api.call("POST", "test", t, body)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // On failure only the error is shown; there is no reload.
                if (!r.ok) { AlertDialog.Builder(this).setMessage(r.error).setPositiveButton("OK", null).show(); return@runOnUiThread }
                Toast.makeText(this, ok, Toast.LENGTH_LONG).show(); load()
            }
        }.start()
    }

    // "Mark as completed": a calendar picks the test date, which is then posted.
    private fun pickDate(id: Int, subject: String) {
        // start on the day the server gives as tomorrow
        val cal = Calendar.getInstance()
        // Splits the reply's "tomorrow" on "-" into year, month and day, and lowers the month by 1
        // because Calendar months count from 0. A value without three parts, or one that fails to
        // parse, leaves the picker on the current date.
        data?.optString("tomorrow")?.takeIf { it.isNotEmpty() }?.split("-")?.let { p ->
            if (p.size == 3) try { cal.set(p[0].toInt(), p[1].toInt() - 1, p[2].toInt()) } catch (e: Exception) { }
        }
        // Posts only when a date is chosen; cancelling the dialog sends nothing.
        val picker = DatePickerDialog(this, { _, y, m, d ->
            val chosen = "%04d-%02d-%02d".format(y, m + 1, d)
            post(JSONObject().put("act", "done").put("id", id).put("date", chosen),
                "The test date for $subject has been assigned. Parents can see it now.")
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
           cal.get(Calendar.DAY_OF_MONTH))
        // no day before today
        picker.datePicker.minDate = System.currentTimeMillis() - 1000
        picker.setTitle("Test date")
        picker.show()
    }

    /**
     * Two dialogs in a row: first the subject from the reply's "subjects", then the detail text.
     * Saving posts an "add" with the reply's "k" as the class.
     */
    private fun addUpcoming(j: JSONObject) {
        val subs = j.optJSONArray("subjects") ?: JSONArray()
        val list = (0 until subs.length()).map { subs.getString(it) }.toTypedArray()
        // With no subjects nothing opens. paintTests also hides the button in that case.
        if (list.isEmpty()) return
        AlertDialog.Builder(this).setTitle("Subject")?.setItems(list) { _, i ->
            val subject = list[i]
            val input = EditText(this).apply {
                hint = "For example: Chapter 5 is finished, or revision of Chapter 3 and 4"
                textSize = 15f; minLines = 3; gravity = Gravity.TOP
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
            // The frame only adds side padding around the input inside the dialog.
            val wrap = FrameLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(input) }
            AlertDialog.Builder(this).setTitle("$subject – test will be held after")?.setView(wrap)
                ?.setPositiveButton("Save") { _, _ ->
                    val what = input.text.toString().trim()
                    // Blank text only shows a toast; the dialog still closes and nothing is
                    // posted.
                    if (what.isEmpty()) Toast.makeText(this, "Please write the chapter or revision.", Toast.LENGTH_LONG).show()
                    else post(JSONObject().put("act", "add").put("class", j.optString("k"))
                        .put("subject", subject).put("detail", what),
                        "Upcoming test saved. Parents can see it now.")
                }?.setNegativeButton("Cancel", null)?.show()
        }?.show()
    }

    /**
     * Draws the Tests and Results switch, then either the finished tests or the scheduled and
     * upcoming lists, and refreshes the tab badge at the end.
     */
    private fun paintTests(j: JSONObject) {
        val upcoming = j.optJSONArray("upcoming") ?: JSONArray()
        val coming = j.optJSONArray("coming") ?: JSONArray()
        val past = j.optJSONArray("past") ?: JSONArray()

        // Anything other than "results", including the first empty value, becomes "tests".
        if (part != "results") part = "tests"

        // Opening a page marks its tests as seen.
        if (part == "tests") { markSeen(coming, "f"); markSeen(upcoming, "u") }
        else markSeen(past, "r")
        // Read after marking, so the part now shown counts no unseen tests. The Tests badge
        // therefore only shows while Results is open, and Results never gets a badge.
        val seen = seenSet()
        // Tests | Results, with the unseen count on a corner
        val segs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each entry holds key, label and unseen count.
        listOf(Triple("tests", "Tests", unseen(upcoming, "u", seen) + unseen(coming, "f", seen)),
               Triple("results", "Results", 0)).forEachIndexed { i, (key, label, flag) ->
            val active = part == key
            segs.addView(FrameLayout(this).apply {
                addView(TextView(this@HomeworkActivity).apply {
                    text = label; textSize = 14.5f; gravity = Gravity.CENTER; maxLines = 1
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    setTextColor(if (active) Color.WHITE else ink)
                    background = round(if (active) navy7 else Color.WHITE, 14,
                        if (active) 0 else line, 2)
                    // Switching parts repaints from the top. The active part cannot be tapped.
                    setOnClickListener { if (!active) { part = key; paint(); scroll.scrollTo(0, 0) } }
                }, FrameLayout.LayoutParams(-1, dp(44), Gravity.BOTTOM))
                if (flag > 0) addView(TextView(this@HomeworkActivity).apply {
                    // Counts above 9 read "9+", while the spoken description keeps the full
                    // number.
                    text = if (flag > 9) "9+" else "$flag"; textSize = 11f; gravity = Gravity.CENTER
                    setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    background = round(red, 999, Color.WHITE, 2)
                    setPadding(dp(5), 0, dp(5), 0); minWidth = dp(20)
                    contentDescription = "$flag new"
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(20),
                    Gravity.TOP or Gravity.END).apply { rightMargin = dp(2) })
            }, LinearLayout.LayoutParams(0, dp(52), 1f)
                .apply { if (i > 0) leftMargin = dp(8) })
        }
        box.addView(segs, lp())
        // Parents get result tiles and result pages; staff get plain cards with kind "results".
        if (part == "results") {
            tv(box, "Tests that are over. Marks will show here when the result is announced.",
                13.5f, muted, top = 10)
            if (past.length() == 0) card(box, top = 10).apply {
                tv(this, "No test is over yet.", 14.5f, muted) }
            // a parent sees the open result as its own page, otherwise the tiles
            if (asWho == "parent") {
                // Finds the open test among the finished ones, taking the last match. openTest 0
                // never matches.
                val open = (0 until past.length()).map { past.getJSONObject(it) }
                    .lastOrNull { it.optInt("id") == openTest && openTest != 0 }
                // A test that is missing or whose result is not out falls back to the tiles, and
                // openTest is cleared so back does not reopen it.
                if (open != null && open.optBoolean("result_out")) resultPage(open)
                else {
                    openTest = 0
                    for (i in 0 until past.length()) resultTile(past.getJSONObject(i))
                }
            } else
                for (i in 0 until past.length()) testCard(past.getJSONObject(i), "results")
        } else {

        // 1. SCHEDULED
        tv(box, "Scheduled", 18f, ink, true, top = 14)
        // Scheduled tests come first, with an empty-state card when there are none.
        tv(box, "Tests whose date has been assigned.", 13.5f, muted, top = 2)
        // The empty-state card appears only when no scheduled test exists.
        if (coming.length() == 0) card(box, top = 8).apply { tv(this, "No test date has been assigned yet.", 14.5f, muted) }
        // Each scheduled test is drawn with kind "fixed".
        for (i in 0 until coming.length()) testCard(coming.getJSONObject(i), "fixed")

        // 2. UPCOMING: tests with no date yet, held after a chapter or revision.
        // Staff add one here.
        tv(box, "Upcoming", 18f, ink, true, top = 22)
        tv(box, "Tests that will be held after a chapter or its revision is completed. " +
            "The test date will be assigned once the teacher marks it as completed.", 13.5f, muted, top = 2)
        // The add button needs staff and a non-empty subject list, the same list addUpcoming
        // offers.
        val subjects = j.optJSONArray("subjects")
        if (asWho == "staff" && subjects != null && subjects.length() > 0)
            box.addView(Button(this).apply {
                text = "+  Add an upcoming test"; isAllCaps = false; textSize = 15f
                setTextColor(Color.parseColor("#2E2100")); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                background = round(Color.parseColor("#D4A72C"), 14); stateListAnimator = null
                setOnClickListener { addUpcoming(j) }
            }, lp(h = dp(48), top = 10))
        // The empty-state card appears only when no upcoming test exists.
        if (upcoming.length() == 0) card(box, top = 8).apply { tv(this, "No upcoming test yet.", 14.5f, muted) }
        // Each upcoming test is drawn with kind "upcoming".
        for (i in 0 until upcoming.length()) testCard(upcoming.getJSONObject(i), "upcoming")

        }
        // Marking tests seen above changes the tab count, so the tab row is rebuilt after every
        // tests paint.
        paintTabs()
    }
}
