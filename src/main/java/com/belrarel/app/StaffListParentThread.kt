/*
 * Clears rosterK and opens the thread with the given parent. The school office suffix is added to
 * the label only when staff is 0.
 */
package com.belrarel.app

/** Opens the chat with a student's parent. */
internal class StaffListParentThread(
    private val activity: ChatActivity,
    private val pid: Int,
    private val staff: Int,
    private val name: String,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        activity.rosterK=""
        activity.openThread(pid, staff, "Parent of $name", label + if (staff == 0) "  ·  School office chat" else "")
    }
}
