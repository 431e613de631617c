/*
 * Builds the class roster inside box from a server reply, but only while the reply still matches
 * the activity's current request generation. A failed reply shows the error and a retry pill that
 * calls showRoster again. A successful reply adds, in order, the header, a whole-class message
 * pill, a count of students who cannot be reached, a title, and one card per student. A card opens
 * a parent thread only when its parent id is above zero.
 */
package com.belrarel.app

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray

/** Fills the class roster once the server answers; answers from an older request are dropped. */
internal class RosterReply(
    private val generation: Int,
    private val activity: ChatActivity,
    private val box: LinearLayout,
    private val label: String,
    private val key: String,
) : (Api.Res) -> Unit {
    override fun invoke(r: Api.Res) {
            // When activity.gen differs from the generation captured for this request, the reply
            // is stale and returns before box is cleared.
            if (generation != activity.gen) return
            box.removeAllViews()
            if (!r.ok) {
                // The retry clears rosterK, then calls showRoster with the same key and label, and
                // returns so that no roster content follows the error.
                activity.tv(box, r.error, 15f, activity.red); box.addView(activity.pill("Try again", activity.navy7, Color.WHITE) { activity.rosterK=""; activity.showRoster(key, label) }, activity.lp(height = activity.dp(50), margin = 12)); return
            }
            val students = r.json.optJSONArray("students") ?: JSONArray()
            // staff is true when the reply's staff field is 0 or absent, since optInt defaults to
            // 0. It later chooses the school office suffix on thread labels.
            val parents = r.json.optInt("parents"); val staff = r.json.optInt("staff") == 0
            activity.head(label, "${students.length()} ${if (students.length()==1) "student" else "students"}")
            // One group message to every parent of the class
            box.addView(activity.pill("Message the whole class  ·  $parents ${if (parents==1) "parent" else "parents"}", activity.gold, activity.onGold) { activity.rosterK=""; activity.openClass(key, label, parents, staff) }, activity.lp(height = activity.dp(52)))
            var missing = 0
            // A student counts as missing only with parent 0 and without the mine flag. For
            // example, three students with parents 5, 0 and 0, the last marked mine, give missing
            // = 1.
            for (i in 0 until students.length()) if (students.getJSONObject(i).optInt("parent") == 0 && !students.getJSONObject(i).optBoolean("mine")) missing++
            if (missing > 0) activity.tv(box, "$missing ${if (missing==1) "student has" else "students have"} no parent account yet, so they cannot get messages.", 13f, activity.muted, top = 8)
            activity.tv(box, "Students", 18f, activity.ink, true, top = 16)
            // An empty list stops here, after the header, class pill and Students title are
            // already shown.
            if (students.length() == 0) { activity.tv(box, "No students found for this class.", 14.5f, activity.muted, top = 6); return }
            for (i in 0 until students.length()) {
                val s = students.getJSONObject(i)
                val name = s.optString("name"); val pid = s.optInt("parent"); val unread = s.optInt("unread")
                val card = activity.card(box, gap = 8)
                val row = LinearLayout(activity); row.orientation = LinearLayout.HORIZONTAL; row.gravity = Gravity.CENTER_VERTICAL
                // avatar orb, navy once a parent can be reached
                row.addView(TextView(activity).apply {
                    text = name.take(1).uppercase(); gravity = Gravity.CENTER; textSize = 16f
                    // Reachability (pid > 0) picks both the letter colour and the orb fill, so
                    // unreachable students look greyed.
                    setTextColor(if (pid > 0) activity.navy7 else activity.muted)
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    background = activity.oval(if (pid > 0) activity.navy1 else Color.parseColor("#EEF0F4"))
                }, LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)).apply { rightMargin = activity.dp(12) })
                val col = LinearLayout(activity); col.orientation = LinearLayout.VERTICAL
                col.addView(TextView(activity).apply { text = name; textSize = 16f; setTextColor(if (pid>0) activity.ink else activity.muted); setTypeface(Typeface.DEFAULT, Typeface.BOLD) })
                val father = s.optString("father")
                // Subtitle precedence: mine wins even when there is no parent, then "No parent
                // account yet", then the last message, then the father's name, then a prompt to
                // write.
                val sub = if (s.optBoolean("mine")) "Your own child" else if (pid == 0) "No parent account yet" else {
                    val last = s.optString("last")
                    if (last.isNotEmpty()) last else if (father.isNotEmpty()) "Father: $father" else "Tap to write to the parent"
                }
                col.addView(TextView(activity).apply {
                    text = sub; textSize = 13.5f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    // Unread messages make the subtitle ink-coloured and bold, so a thread with
                    // news stands out from read ones.
                    setTextColor(if (unread>0) activity.ink else activity.muted)
                    if (unread>0) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                })
                row.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
                // time + unread badge
                val right = LinearLayout(activity); right.orientation = LinearLayout.VERTICAL; right.gravity = Gravity.END
                val wl = s.optString("when")
                if (wl.isNotEmpty()) right.addView(TextView(activity).apply { text = s.optString("when"); textSize = 12f; setTextColor(activity.muted) })
                if (unread>0) right.addView(TextView(activity).apply {
                    // The badge caps its text, so 150 unread shows as "99+" and 7 shows as "7".
                    text = if (unread>99) "99+" else "$unread"; textSize = 12f; gravity = Gravity.CENTER
                    setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    background = activity.round(activity.red, 999); setPadding(activity.dp(7), activity.dp(2), activity.dp(7), activity.dp(2))
                    minWidth = activity.dp(22)
                }, LinearLayout.LayoutParams(-2,-2).apply { topMargin = activity.dp(4) })
                row.addView(right, LinearLayout.LayoutParams(-2,-2).apply { leftMargin = activity.dp(8) })
                card.addView(row)
                // Only reachable students get a click handler that opens the parent thread. The
                // others are dimmed to 75% opacity and stay inert.
                if (pid > 0) card.setOnClickListener { activity.openThread(pid, s.optInt("staff"), "Parent of $name", label + if (staff) "  ·  School office chat" else "") }
                else card.alpha = .75f
            }
    }
}
