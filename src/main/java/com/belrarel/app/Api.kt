package com.belrarel.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
    // The school server's address; API calls go to base + "/app/" + path, web modules to base + path.
    @Volatile var base = "http://localhost:8080"

    /**
     * ok is HTTP 200; code is the HTTP status, 0 when the server could not be reached. json is the
     * reply (empty when there is none) and error a sentence for the user.
     */
    class Res(val ok: Boolean, val code: Int, val json: JSONObject, val error: String)

    /**
     * Blocking; called from worker threads. Any failure comes back as a Res with a sentence for the
     * user, never as an exception.
     */
    fun call(method: String, path: String, token: String?, body: JSONObject? = null): Res {
        return try {
            val c = (URL(base + "/app/" + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method; connectTimeout = 15000; readTimeout = 30000
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            c.disconnect()
            val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            val error = json.optString("error").ifEmpty { if (code == 200) "" else "Something went wrong at the school's server. Please try again." }
            Res(code == 200, code, json, error)
        } catch (e: Exception) {
            Res(false, 0, JSONObject(), "Could not reach the school. Please check the internet and try again.")
        }
    }
}
