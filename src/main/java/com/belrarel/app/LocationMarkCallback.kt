package com.belrarel.app

import android.app.AlertDialog
import android.location.Location
import org.json.JSONObject

/** One-shot location callback; without a location it dismisses [wait] and reports failure, otherwise it continues the mark send via [MainActivity.markSend]. */
class LocationMarkCallback(
    private val wait: AlertDialog,
    private val owner: MainActivity,
    private val leaving: Boolean,
    private val act: String,
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        // A null location ends the flow here. The wait dialog must be closed because markSend is
        // never reached.
        if (loc == null) {
            wait.dismiss()
            // [leaving] only picks which failure message is shown.
            owner.alert(if (leaving) "Your leaving cannot be marked without your location. Turn on Location on the phone and try again."
                else "Could not read your location. Turn on Location (Precise), step near a window or outside, and try again.")
            return
        }
        val body = JSONObject().put("act", act).put("lat",loc.latitude).put("lng",loc.longitude).put("acc",loc.accuracy)
        MainActivity.markSend(owner, wait, act, body)
    }
}
