/*
 * Resends the OTP from the code-entry screen: it disables the resend button and runs ResendOtpCall
 * through activity.bg, with ResendOtpResultHandler updating the label and button.
 */
package com.belrarel.app

import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ResendOtpAction(private val again: Ref.ObjectRef<Button>, private val activity: MainActivity, private val mobile: String, private val info: TextView) : () -> Unit {
    override fun invoke() {
            again.element.isEnabled = false
            activity.bg(ResendOtpCall(mobile), ResendOtpResultHandler(info, activity, mobile, again))
        }
}
