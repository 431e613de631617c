package com.belrarel.app

/** Retry callback: reloads via `showKids()`. */
class ShowKidsRetry(private val owner: MainActivity) : () -> Unit {
    /**
     * No state from the failed load is kept. The retry starts over from showKids().
     */
    override fun invoke() { owner.showKids() }
}
