package com.belrarel.app

import org.json.JSONObject

/**
 * Request that POSTs the mobile number as JSON to the sendotp endpoint.
 */
internal class ResendOtpCall(private val mobile: String) : () -> Api.Res {
    override fun invoke(): Api.Res = Api.call("POST", "sendotp", null, JSONObject().put("mobile", mobile))
}
