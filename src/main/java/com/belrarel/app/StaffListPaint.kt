package com.belrarel.app

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Paints the chat list from activity.listCache. A staff reply carries "classes" and gets the
 * Classes | Messages tabs; a parent's gets one row per thread. The Ref holders are shared with
 * StaffListReply and with the repaint that the tabs run.
 */
internal fun showStaffListPaint(
    activity: ChatActivity,
    dmHead: Ref.ObjectRef<View>,
    listBox: LinearLayout,
    errorText: Ref.ObjectRef<String>,
    shownTab: Ref.ObjectRef<String>,
    tabs: LinearLayout,
    repaint: Ref.ObjectRef<() -> Unit>,
    sc: ScrollView,
) {
    val a = activity
    listBox.removeAllViews(); tabs.removeAllViews()
    val j = a.listCache
    if (j == null) {
        tabs.visibility = View.GONE
        val err = errorText.element ?: ""
        if (err.isEmpty()) { a.tv(listBox, "Loading…", 15f, a.muted); return }
        a.tv(listBox, err, 15f, a.red)
        listBox.addView(a.pill("Try again", a.navy7, Color.WHITE, StaffListShowList(a)), a.lp(height = a.dp(50), margin = 12))
        return
    }
    val threads = j.optJSONArray("threads") ?: JSONArray()
    val classes = j.optJSONArray("classes")

    // parent: one row per teacher of a child, or the office (staff 0)
    if (classes == null) {
        tabs.visibility = View.GONE
        if (threads.length() == 0) a.tv(listBox, "No teachers to write to yet.", 14.5f, a.muted)
        for (i in 0 until threads.length()) {
            val t = threads.getJSONObject(i)
            val name = t.optString("name").ifEmpty { if (t.optInt("staff") == 0) "School office" else "Teacher" }
            chatRow(a, listBox, name, t.optString("sub"), t.optString("last"), t.optString("when"), t.optInt("unread"),
                StaffListSubThread(a, t, name))
        }
        return
    }

    // staff: CLASSES | MESSAGES with unread counts
    var cu = 0; var du = 0
    for (i in 0 until classes.length()) cu += classes.getJSONObject(i).optInt("unread")
    for (i in 0 until threads.length()) du += threads.getJSONObject(i).optInt("unread")
    val dm = a.tabSel == "dm"
    tabs.visibility = View.VISIBLE
    for ((label, key, n) in listOf(Triple("Classes", "classes", cu), Triple("Messages", "dm", du))) {
        val on = dm == (key == "dm")
        tabs.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, a.dp(12), 0, a.dp(9))
                addView(TextView(a).apply { text = label; textSize = 14.5f; setTextColor(if (on) a.ink else a.muted)
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD) })
                if (n > 0) addView(badge(a, n), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = a.dp(6) })
            })
            addView(View(a).apply { setBackgroundColor(if (on) a.navy7 else Color.TRANSPARENT) }, a.lp(height = a.dp(3)))
            setOnClickListener { a.tabSel = key; repaint.element() }
        }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = a.dp(24) })
    }
    // a new tab starts at the top
    val tab = if (dm) "dm" else "classes"
    if (shownTab.element != tab) { shownTab.element = tab; sc.scrollTo(0, 0) }

    if (!dm) {
        if (classes.length() == 0) a.tv(listBox, "No classes are in your name yet.", 14.5f, a.muted)
        for (i in 0 until classes.length()) {
            val c = classes.getJSONObject(i)
            val k = c.optString("k"); val label = c.optString("label").ifEmpty { k }
            val parents = c.optInt("parents"); val unread = c.optInt("unread")
            val card = a.card(listBox, gap = if (i == 0) 0 else 10)
            val top = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            top.addView(TextView(a).apply { text = label; textSize = 17f; setTextColor(a.ink); setTypeface(Typeface.DEFAULT, Typeface.BOLD) },
                LinearLayout.LayoutParams(0, -2, 1f))
            if (unread > 0) top.addView(badge(a, unread))
            card.addView(top)
            a.tv(card, "$parents ${if (parents == 1) "parent" else "parents"}" +
                (if (c.optBoolean("office")) "  ·  School office" else "") + "  ·  Tap to see students", 13.5f, a.muted, top = 2)
            card.setOnClickListener { a.showRoster(k, label) }
            card.addView(a.pill("Message the whole class", a.gold, a.onGold, StaffListGroupRow(parents, a, c, label)),
                a.lp(height = a.dp(44), margin = 10))
        }
        return
    }

    dmHead.element = a.tv(listBox, "Messages from parents", 18f, a.ink, true)
    if (threads.length() == 0) a.tv(listBox, "No messages yet. Open a class to write to a parent.", 14.5f, a.muted, top = 6)
    for (i in 0 until threads.length()) {
        val t = threads.getJSONObject(i)
        val name = t.optString("name"); val label = t.optString("label")
        chatRow(a, listBox, name, label, t.optString("last"), t.optString("when"), t.optInt("unread"),
            StaffListParentThread(a, t.optInt("parent"), t.optInt("staff"), name, label))
    }
}

// the red unread count
private fun badge(a: ChatActivity, n: Int) = TextView(a).apply {
    text = if (n > 99) "99+" else "$n"; textSize = 12f; gravity = Gravity.CENTER
    setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
    background = a.round(a.red, 999); setPadding(a.dp(7), a.dp(2), a.dp(7), a.dp(2)); minWidth = a.dp(22)
}

// one thread: avatar letter, name, subtitle, last message, time and unread badge
private fun chatRow(a: ChatActivity, box: LinearLayout, name: String, sub: String, last: String, whenText: String,
                    unread: Int, go: () -> Unit) {
    val card = a.card(box, gap = 8)
    val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    row.addView(TextView(a).apply {
        text = name.take(1).uppercase(); gravity = Gravity.CENTER; textSize = 16f; setTextColor(a.navy7)
        setTypeface(Typeface.DEFAULT, Typeface.BOLD); background = a.oval(a.navy1)
    }, LinearLayout.LayoutParams(a.dp(42), a.dp(42)).apply { rightMargin = a.dp(12) })
    val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    col.addView(TextView(a).apply { text = name; textSize = 16f; setTextColor(a.ink); setTypeface(Typeface.DEFAULT, Typeface.BOLD) })
    if (sub.isNotEmpty()) col.addView(TextView(a).apply { text = sub; textSize = 12.5f; setTextColor(a.muted); maxLines = 1
        ellipsize = TextUtils.TruncateAt.END })
    col.addView(TextView(a).apply {
        text = last.ifEmpty { "Tap to write" }; textSize = 13.5f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        setTextColor(if (unread > 0) a.ink else a.muted); if (unread > 0) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
    })
    row.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
    val right = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.END }
    if (whenText.isNotEmpty()) right.addView(TextView(a).apply { text = whenText; textSize = 12f; setTextColor(a.muted) })
    if (unread > 0) right.addView(badge(a, unread), LinearLayout.LayoutParams(-2, -2).apply { topMargin = a.dp(4) })
    row.addView(right, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = a.dp(8) })
    card.addView(row)
    card.setOnClickListener { go() }
}
