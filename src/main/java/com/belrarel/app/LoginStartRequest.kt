/*
 * POSTs mobile [m] to `start` without a token.
 */
package com.belrarel.app

import org.json.JSONObject

class LoginStartRequest(private val m: String) : () -> Api.Res {
    override fun invoke(): Api.Res =
        Api.call("POST", "start", null, JSONObject().put("mobile", m))
}
