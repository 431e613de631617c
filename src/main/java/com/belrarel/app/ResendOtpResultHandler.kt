/*
 * Shows the result of an OTP resend in the info label: ink-coloured text with the masked number on
 * success, or red error text on failure.
 */
package com.belrarel.app

import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ResendOtpResultHandler(private val info: TextView, private val activity: MainActivity, private val mobile: String, private val again: Ref.ObjectRef<Button>) : (Api.Res) -> Unit {
    /**
     * On success the button stays disabled for 60000 ms. On failure it is enabled again at once,
     * so the user can retry.
     */
    override fun invoke(r: Api.Res) { if (r.ok) {
                info.setTextColor(activity.ink); info.text = "We have sent a new 6-digit code to your WhatsApp number " + activity.mask(mobile) + ". Enter it below."
                // allow another resend after one minute
                again.element.postDelayed({ again.element.isEnabled = true }, 60000)
            } else { info.setTextColor(activity.red); info.text = r.error; again.element.isEnabled = true
            } }
}
