/*
 * Resends the OTP from the PIN screen: it disables the button, then runs PinResendOtpCall through
 * activity.bg with PinResendResultHandler.
 */
package com.belrarel.app

import android.widget.Button
import kotlin.jvm.internal.Ref

internal class PinResendAction(private val fp: Ref.ObjectRef<Button>, private val activity: MainActivity, private val mobile: String) : () -> Unit {
    override fun invoke() {
                // The button stays off until the handler turns it back on, which blocks repeat
                // taps.
                fp.element.isEnabled = false
                activity.bg(PinResendOtpCall(mobile), PinResendResultHandler(fp, activity, mobile))
            }
}
