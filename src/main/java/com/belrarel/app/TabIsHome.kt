package com.belrarel.app

/** True while the current tab is "home". */
class TabIsHome(private val owner: MainActivity) : () -> Boolean {
    /**
     * Evaluated on every call, so it reflects the tab at that moment.
     */
    override fun invoke() = owner.tab == "home"
}
