/*
 * Request that POSTs the mobile number as JSON to the sendotp endpoint.
 */
package com.belrarel.app

import org.json.JSONObject

internal class PinResendOtpCall(private val mobile: String) : () -> Api.Res {
    override fun invoke(): Api.Res = Api.call("POST", "sendotp", null, JSONObject().put("mobile", mobile))
}
