package com.belrarel.app

import org.json.JSONObject

/**
 * Sets PIN [pin] for [mobile] using [code]. It is sent without a token, and email is always empty.
 */
class CreatePinRequest(
    private val mobile: String,
    private val code: String,
    private val pin: String
) : () -> Api.Res {
    override fun invoke(): Api.Res = Api.call(
        "POST", "setpin", null,
        JSONObject().put("mobile", mobile).put("code", code).put("pin", pin).put("email", "")
    )
}
