/*
 * Sends [mobile] and [code] to `setpin` without a token, with check set to 1 and no pin, unlike
 * CreatePinRequest.
 */
package com.belrarel.app

import org.json.JSONObject

class OtpCheckRequest(private val mobile: String, private val code: String) : () -> Api.Res {
    override fun invoke(): Api.Res = Api.call(
        "POST", "setpin", null,
        JSONObject().put("mobile", mobile).put("code", code).put("check", 1)
    )
}
