/*
 * Builds the PIN login request, which POSTs the mobile number and the trimmed PIN to the login
 * endpoint.
 */
package com.belrarel.app

import android.widget.EditText
import org.json.JSONObject

internal class PinLoginCall(private val mobile: String, private val pin: EditText) : () -> Api.Res {
    /**
     * The PIN field is read when invoked, not when this object is built.
     */
    override fun invoke(): Api.Res = Api.call("POST", "login", null,
                    JSONObject().put("mobile", mobile).put("pin", pin.text.toString().trim()))
}
