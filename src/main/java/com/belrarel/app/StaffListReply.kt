/*
 * Handles the staff list reply. A stale reply, whose generation no longer matches activity.gen, is
 * ignored. A success replaces listCache with the JSON before repainting. A failure paints the
 * error only when nothing is cached, so an earlier list stays visible. The DM tab is preselected
 * only on the first load with unread messages.
 */
package com.belrarel.app

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

internal class StaffListReply(
    private val generation: Int,
    private val activity: ChatActivity,
    private val errorText: Ref.ObjectRef<String>,
    private val first: Boolean,
    private val dmHead: Ref.ObjectRef<View>,
    private val listBox: LinearLayout,
    private val shownTab: Ref.ObjectRef<String>,
    private val tabs: LinearLayout,
    private val repaint: Ref.ObjectRef<() -> Unit>,
    private val sc: ScrollView,
) : (Api.Res) -> Unit {
    override fun invoke(r: Api.Res) {
            if (generation != activity.gen) return
            if (!r.ok) {
                if (activity.listCache == null) { errorText.element = r.error; showStaffListPaint(activity, dmHead, listBox, errorText, shownTab, tabs, repaint, sc) }
                return
            }
            activity.listCache = r.json
            // On the first load, unread direct messages bring the DM tab into view.
            if (first && r.json.optInt("unread") > 0) activity.tabSel = "dm"
            showStaffListPaint(activity, dmHead, listBox, errorText, shownTab, tabs, repaint, sc)
    }
}
