/*
 * Turns the resend button back on, then opens the OTP step with the server message on success or
 * the error text on failure.
 */
package com.belrarel.app

import android.widget.Button
import kotlin.jvm.internal.Ref

internal class PinResendResultHandler(private val fp: Ref.ObjectRef<Button>, private val activity: MainActivity, private val mobile: String) : (Api.Res) -> Unit {
    override fun invoke(r: Api.Res) { fp.element.isEnabled = true
                    // The !! requires r.error to be non-null when r.ok is false.
                    activity.showOtpStep(mobile, r.ok, (if (r.ok) r.json.optString("message") else r.error)!!, false) }
}
