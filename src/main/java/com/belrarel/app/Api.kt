package com.belrarel.app

import org.json.JSONObject

object Api {
    // The school server's address; API calls go to base + "/app/" + path, web modules to base + path.
    @Volatile var base = "http://localhost:8080"

    /**
     * ok is HTTP 200; code is the HTTP status, 0 when the server could not be reached. json is the
     * reply (empty when there is none) and error a sentence for the user.
     */
    class Res(val ok: Boolean, val code: Int, val json: JSONObject, val error: String)
}
