package com.belrarel.app

/** Retry callback: reloads the attendance screen via `showAtt()`. */
class ShowAttRetry(private val owner: MainActivity) : () -> Unit {
    /**
     * Carries no state of its own. Each call just runs showAtt() again.
     */
    override fun invoke() { owner.showAtt() }
}
