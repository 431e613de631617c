package com.belrarel.app

/** Retry callback: re-runs `showHome()`. */
class ShowHomeRetry(private val owner: MainActivity) : () -> Unit {
    /**
     * Holds only the owner. A retry simply calls showHome() once more.
     */
    override fun invoke() { owner.showHome() }
}
