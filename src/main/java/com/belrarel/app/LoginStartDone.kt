/*
 * Routes the login-start reply: an error goes in red onto [st]; otherwise state "pin" opens the
 * PIN step for [m], and any other state opens the OTP step.
 */
package com.belrarel.app

import android.widget.Button
import android.widget.TextView

class LoginStartDone(
    private val go: Button,
    private val st: TextView,
    private val owner: MainActivity,
    private val m: String
) : (Api.Res) -> Unit {
    override fun invoke(r: Api.Res) {
        go.isEnabled = true
        if (!r.ok) { st.setTextColor(owner.red); st.text = r.error; return }
        if (r.json.optString("state") == "pin") {
            owner.showPinStep(m)
        } else {
            // A missing "sent" reads as false and a missing message as an empty string.
            owner.showOtpStep(m, r.json.optBoolean("sent"), r.json.optString("message"), true)
        }
    }
}
