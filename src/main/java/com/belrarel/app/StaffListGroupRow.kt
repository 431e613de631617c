package com.belrarel.app

import org.json.JSONObject

/** Opens the class group chat, or explains why it cannot be opened. */
internal class StaffListGroupRow(
    private val parentCount: Int,
    private val activity: ChatActivity,
    private val row: JSONObject,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        // With zero parent accounts, an alert is shown and the class chat does not open.
        if (parentCount == 0) { activity.alert("No parent of this class has an account yet."); return }
        activity.rosterK=""
        activity.openClass(row.optString("k"), label, parentCount, row.optBoolean("office"))
    }
}
