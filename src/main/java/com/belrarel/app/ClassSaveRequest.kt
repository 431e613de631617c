package com.belrarel.app

import org.json.JSONObject

/** POSTs the class register for key [k] with the given [marks]. */
class ClassSaveRequest(private val owner: MainActivity, private val k: String, private val marks: JSONObject) : () -> Api.Res {
    /**
     * Unlike the GET, the key goes in the JSON body, so it is not URL-encoded.
     */
    override fun invoke(): Api.Res = Api.call(
        "POST", "class", owner.token(), JSONObject().put("k", k).put("marks", marks)
    )
}
