/*
 * Tap action that opens the bus-tracking path for [tail] through the owner's web() with a fixed
 * title.
 */
package com.belrarel.app

/** Opens `/track-bus/<tail>` via web(). */
class TrackBusAction(private val owner: MainActivity, private val tail: String) : () -> Unit {
    override fun invoke() { owner.web("/track-bus/" + tail, "Track my bus") }
}
