package com.belrarel.app

import org.json.JSONObject

/** Opens `/leave/<tail>` via web(), titled with [k].name. */
class ApplyLeaveAction(private val owner: MainActivity, private val tail: String, private val k: JSONObject) : () -> Unit {
    /**
     * optString avoids an exception when name is missing.
     */
    override fun invoke() { owner.web("/leave/" + tail, "Apply leave – " + k.optString("name")) }
}
