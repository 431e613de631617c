// Stands in for the school's server (the HTTP side: /app/ calls, Bearer tokens, the app update and
// its file), which can't be had here. It runs on the JDK's com.sun.net.httpserver on 127.0.0.1 and
// works on the state that School keeps, seeded from school-seed.json.
package com.belrarel.app.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Clock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The school's server. [seed] is the data it starts from (see [seed]); each WhatsApp code it sends
 * is written to [out] as `WhatsApp to <mobile>: code <6 digits>`. [clock] defaults to the school's
 * own time zone from the seed.
 */
class SchoolServer(seed: JSONObject, out: PrintStream = System.out, clock: Clock? = null) {
    private val school = School(seed, out, clock)
    private val update: JSONObject? = seed.optJSONObject("update")
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The port the server listens on (127.0.0.1); 0 before [start]. */
    val port: Int get() = server?.address?.port ?: 0

    fun start(port: Int = 0): SchoolServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "school-server").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s; pool = p
        return this
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    companion object {
        /** The seed data that ships beside the server (school-seed.json on the class path). */
        fun seed(): JSONObject {
            val ins = SchoolServer::class.java.getResourceAsStream("/school-seed.json")
                ?: error("school-seed.json is not on the class path")
            return JSONObject(ins.use { it.readBytes().toString(Charsets.UTF_8) })
        }
    }

    // ---------- transport ----------

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun json(ex: HttpExchange, status: Int, o: JSONObject) =
        send(ex, status, o.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun query(ex: HttpExchange): Map<String, String> {
        val raw = ex.requestURI.rawQuery ?: return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.associate { kv ->
            val i = kv.indexOf('=')
            fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
            if (i < 0) dec(kv) to "" else dec(kv.substring(0, i)) to dec(kv.substring(i + 1))
        }
    }

    private fun body(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }.trim()
        if (text.isEmpty()) return JSONObject()
        return try { JSONObject(text) } catch (e: Exception) { refuse(400, "The request could not be read. Please try again.") }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            when {
                path.startsWith("/app/") -> json(ex, 200, synchronized(school) { call(ex, path.removePrefix("/app/")) })
                path.startsWith("/files/") && ex.requestMethod == "GET" -> file(ex, URLDecoder.decode(path.removePrefix("/files/"), "UTF-8"))
                ex.requestMethod == "GET" -> page(ex, path)
                else -> refuse(404, "That page is not on the school's server.")
            }
        } catch (r: Refused) {
            json(ex, r.status, JSONObject().put("error", r.message))
        } catch (e: Exception) {
            e.printStackTrace()
            json(ex, 500, JSONObject().put("error", "Something went wrong at the school. Please try again."))
        }
    }

    private fun call(ex: HttpExchange, path: String): JSONObject {
        val m = ex.requestMethod
        val q = query(ex)
        val b = if (m == "POST") body(ex) else JSONObject()
        // calls that need no login
        when ("$m $path") {
            "POST login" -> return school.login(b)
            "POST pin" -> return school.pin(b)
            "POST otp" -> return school.otp(b)
            "POST verify" -> return school.verify(b)
            "POST setpin" -> return school.setPin(b)
            "GET update" -> return update(ex, q)
        }
        val a = school.account(token(ex)) ?: refuse(401, "Please log in again.")
        return when ("$m $path") {
            "GET home" -> school.home(a)
            "GET kids" -> school.kids(a)
            "GET att" -> school.att(a)
            "POST att" -> school.mark(a, b)
            "GET class" -> school.classSheet(a, q["k"].orEmpty())
            "POST class" -> school.saveClass(a, b.optString("k"),
                b.optJSONObject("marks") ?: JSONObject())
            "GET chat" -> school.chat(a, q)
            "POST chat" -> school.post(a, b)
            "GET hw" -> school.hw(a, q)
            "POST test/reply" -> school.reply(a, b)
            "POST test" -> school.test(a, b)
            "GET diary" -> school.diary(a)
            else -> refuse(404, "The school's server has no such call.")
        }
    }

    private fun token(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    // ---------- the school website ----------

    // Stands in for the school website (fees, leave forms, bus tracking, exams, the portal), a whole
    // web application that can't be had here: each page only names the path asked for and who is
    // signed in, and asks for a new login when the Bearer token is missing or unknown.
    private fun page(ex: HttpExchange, path: String) {
        val a = synchronized(school) { school.account(token(ex)) }
        val text = if (a == null) "Please log in again." else "$path – signed in as ${a.name}"
        send(ex, if (a == null) 401 else 200, "<!DOCTYPE html><html><body><p>$text</p></body></html>"
            .toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
    }

    // ---------- the app update ----------

    /** The update file's bytes: an absolute path on disk, or else a resource on the class path. */
    private fun updateBytes(name: String): ByteArray? {
        val f = File(name)
        if (f.isAbsolute) return if (f.isFile) f.readBytes() else null
        return SchoolServer::class.java.getResourceAsStream("/" + name.trimStart('/'))?.use { it.readBytes() }
    }

    private fun update(ex: HttpExchange, q: Map<String, String>): JSONObject {
        val u = update
        val file = u?.optString("file").orEmpty()
        if (u == null || q["app"] != "play" || file.isEmpty())
            return JSONObject().put("code", 0).put("name", "").put("url", "").put("sha", "")
        val bytes = updateBytes(file) ?: refuse(404, "The update file is missing at the school's server.")
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // the address the app reached this server at
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        val url = "http://$host/files/" + URLEncoder.encode(File(file).name, "UTF-8").replace("+", "%20")
        return JSONObject().put("code", u.optInt("code")).put("name", u.optString("name")).put("url", url).put("sha", sha)
    }

    private fun file(ex: HttpExchange, name: String) {
        val file = update?.optString("file").orEmpty()
        val bytes = if (file.isNotEmpty() && File(file).name == name) updateBytes(file) else null
        if (bytes == null) refuse(404, "That file is not on the school's server.")
        send(ex, 200, bytes, if (name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream")
    }
}
