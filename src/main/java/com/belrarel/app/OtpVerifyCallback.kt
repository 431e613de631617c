package com.belrarel.app

import android.widget.Button
import android.widget.TextView

/**
 * Callback for the OTP check result; it holds the mobile number and the code for showCreatePin.
 */
internal class OtpVerifyCallback(private val go: Button, private val st: TextView, private val activity: MainActivity, private val mobile: String, private val code: String) : (Api.Res) -> Unit {
    override fun invoke(r: Api.Res) {
        // Re-enabled first so the button is usable again after either outcome.
        go.isEnabled = true
        if (!r.ok) { st.setTextColor(activity.red); st.text = r.error; return }
        activity.showCreatePin(mobile, code)
    }
}
