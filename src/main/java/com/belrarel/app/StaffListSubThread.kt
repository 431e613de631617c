package com.belrarel.app

import org.json.JSONObject

/** Opens the chat described by a list row. */
internal class StaffListSubThread(
    private val activity: ChatActivity,
    private val row: JSONObject,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        activity.rosterK=""
        // Missing parent or staff ids become 0. The row's "sub" becomes the thread subtitle.
        activity.openThread(row.optInt("parent"), row.optInt("staff"), name, row.optString("sub"))
    }
}
