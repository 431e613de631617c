package com.belrarel.app

import org.json.JSONObject

/** POSTs the prepared attendance [body] (act/lat/lng/acc) to `att`. */
class MarkRequest(private val owner: MainActivity, private val body: JSONObject) : () -> Api.Res {
    /**
     * The body is sent exactly as the caller built it. Nothing is added here.
     */
    override fun invoke(): Api.Res = Api.call("POST", "att", owner.token(), body)
}
