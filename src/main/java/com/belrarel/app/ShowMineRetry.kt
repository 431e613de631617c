package com.belrarel.app

/** Retry callback: reloads the own-attendance screen via showMine(). */
class ShowMineRetry(private val owner: MainActivity) : () -> Unit {
    /**
     * Keeps no state of its own. A retry just calls showMine() again.
     */
    override fun invoke() { owner.showMine() }
}
