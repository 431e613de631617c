/*
 * Wraps the activity's showList call as a no-argument function value.
 */
package com.belrarel.app

internal class StaffListShowList(
    private val activity: ChatActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showList()
    }
}
