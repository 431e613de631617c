// Stands in for the school's server (its data and the work behind each call), which can't be had
// here. The state starts from a seed file and changes only through the calls that SchoolServer.call
// serves: logins, marks, messages, tests and replies.
package com.belrarel.app.stub

import org.json.JSONArray
import org.json.JSONObject
import java.io.PrintStream
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** A request the school refuses: [status] is the HTTP status, the message a sentence for the user. */
internal class Refused(val status: Int, msg: String) : Exception(msg)

internal fun refuse(status: Int, msg: String): Nothing = throw Refused(status, msg)

internal class Account(
    val id: Int, val mobile: String, var pin: String?, val name: String, val initials: String,
    val staff: Boolean, val driver: Boolean, val parent: Boolean, val office: Boolean, val diary: Boolean,
) {
    // today's own attendance (staff side)
    var attDay: LocalDate? = null
    var state = "none"
    var inAt: LocalTime? = null
    var outAt: LocalTime? = null
    var breakAt: LocalTime? = null
    val notes = ArrayList<String>()
    var leave = 0.0
    // the latest WhatsApp code
    var code: String? = null
    var codeAt: LocalDateTime? = null
    var codeTries = 0
}

internal class Student(
    val id: String, val name: String, val cls: String, val adm: String, val father: String,
    val parent: Int, val bus: String,
) {
    var att = ""
    var attDay: LocalDate? = null
}

internal class Klass(
    val k: String, val label: String, val board: Boolean, val streams: Boolean, val incharge: Int,
    val subjects: LinkedHashMap<String, Int>,
) {
    var saved: LocalDateTime? = null
}

internal class Work(val cls: String, val date: LocalDate, val kind: String, val subject: String,
                    val text: String, val bring: List<String>)

internal class Test(
    val id: Int, val cls: String, val subject: String, val syllabus: String, val max: Int,
    var date: LocalDate?, val by: Int,
    val results: Map<String, Double?>,   // child id -> marks, null = absent
    val notes: Map<String, String>, val discussed: Set<String>, val replies: HashMap<String, String>,
)

internal class Msg(val parent: Int, val staff: Int, val fromParent: Boolean, val text: String,
                   val at: LocalDateTime, var read: Boolean)

internal class ClassMsg(val cls: String, val staff: Int, val text: String, val at: LocalDateTime)

internal class School(seed: JSONObject, private val out: PrintStream, clock: Clock?) {
    private val s = seed.getJSONObject("school")
    val name: String = s.optString("name", "the school")
    private val zone: ZoneId = ZoneId.of(s.optString("zone", "Asia/Kolkata"))
    private val clock: Clock = clock ?: Clock.system(zone)
    private val lat = s.getDouble("lat")
    private val lng = s.getDouble("lng")
    private val radius = s.getDouble("radius")
    private val start = LocalTime.parse(s.optString("start", "08:00"))
    private val end = LocalTime.parse(s.optString("end", "14:00"))
    private val ontime = LocalTime.parse(s.optString("ontime", s.optString("start", "08:00")))

    private val holidays = HashMap<LocalDate, String>()
    private val accounts = LinkedHashMap<Int, Account>()
    private val students = ArrayList<Student>()
    private val classes = LinkedHashMap<String, Klass>()
    private val work = ArrayList<Work>()
    private val tests = ArrayList<Test>()
    private val msgs = ArrayList<Msg>()
    private val classMsgs = ArrayList<ClassMsg>()
    private val tokens = HashMap<String, Int>()
    private val random = SecureRandom()

    private val hm = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
    private val shortDay = DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH)
    private val longDay = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)

    fun now(): LocalDateTime = LocalDateTime.now(clock).truncatedTo(ChronoUnit.MINUTES)
    fun today(): LocalDate = LocalDate.now(clock)

    init {
        val day0 = today()
        fun at(o: JSONObject) = minOf(now(), day0.plusDays(o.optLong("day")).atTime(LocalTime.parse(o.optString("time", "09:00"))))
        fun objects(key: String) = seed.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
        fun strings(a: JSONArray?) = a?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()

        for (h in objects("holidays")) holidays[day0.plusDays(h.optLong("day"))] = h.optString("name")
        for (a in objects("accounts")) {
            val acc = Account(a.getInt("id"), a.getString("mobile"), a.optString("pin").ifEmpty { null },
                a.getString("name"), a.optString("initials"), a.optBoolean("staff"), a.optBoolean("driver"),
                a.optBoolean("parent"), a.optBoolean("office"), a.optBoolean("diary"))
            if (a.has("att")) { acc.attDay = day0; acc.state = a.getString("att") }
            accounts[acc.id] = acc
        }
        for (c in objects("classes")) {
            val subs = LinkedHashMap<String, Int>()
            c.optJSONObject("subjects")?.let { o -> o.keys().forEach { subs[it] = o.getInt(it) } }
            val k = Klass(c.getString("k"), c.getString("label"), c.optBoolean("board"), c.optBoolean("streams"),
                c.optInt("incharge"), subs)
            if (c.has("saved")) k.saved = minOf(now(), day0.atTime(LocalTime.parse(c.getString("saved"))))
            classes[k.k] = k
        }
        for (o in objects("students")) {
            val st = Student(o.getString("id"), o.getString("name"), o.getString("class"), o.optString("adm"),
                o.optString("father"), o.optInt("parent"), o.optString("bus"))
            if (o.has("att")) { st.att = o.getString("att"); st.attDay = day0 }
            students.add(st)
        }
        for (w in objects("work")) work.add(Work(w.getString("class"), day0.plusDays(w.optLong("day")),
            w.optString("kind", "hw"), w.getString("subject"), w.getString("text"), strings(w.optJSONArray("bring"))))
        for (t in objects("tests")) {
            val res = HashMap<String, Double?>()
            t.optJSONObject("results")?.let { o ->
                o.keys().forEach { id -> res[id] = (o.get(id) as? Number)?.toDouble() }
            }
            val notes = HashMap<String, String>()
            t.optJSONObject("notes")?.let { o -> o.keys().forEach { notes[it] = o.getString(it) } }
            val replies = HashMap<String, String>()
            t.optJSONObject("replies")?.let { o -> o.keys().forEach { replies[it] = o.getString(it) } }
            tests.add(Test(t.getInt("id"), t.getString("class"), t.getString("subject"), t.optString("syllabus"),
                t.optInt("max"), if (t.has("day")) day0.plusDays(t.getLong("day")) else null, t.optInt("by"),
                res, notes, strings(t.optJSONArray("discussed")).toSet(), replies))
        }
        for (m in objects("chat")) msgs.add(Msg(m.getInt("parent"), m.getInt("staff"), m.optString("from") == "parent",
            m.getString("text"), at(m), m.optBoolean("read", true)))
        for (m in objects("class_chat")) {
            classMsgs.add(ClassMsg(m.getString("class"), m.optInt("staff"), m.getString("text"), at(m)))
            for (p in parentsOf(m.getString("class")))
                msgs.add(Msg(p, m.optInt("staff"), false, m.getString("text"), at(m), m.optBoolean("read", true)))
        }
        msgs.sortBy { it.at }
    }

    // ================= who is who =================

    private fun first(name: String) = name.substringBefore(' ')
    private fun staffSide(a: Account) = a.staff || a.office || (!a.parent && !a.driver)
    /** The id an account writes under in chat: the office writes as staff 0. */
    private fun me(a: Account) = if (a.office) 0 else a.id
    private fun kidsOf(a: Account) = students.filter { it.parent == a.id }
    private fun klass(k: String) = classes[k] ?: refuse(404, "There is no such class.")
    private fun classesOf(a: Account) =
        if (a.office) classes.values.toList()
        else classes.values.filter { it.incharge == a.id || a.id in it.subjects.values }
    private fun inchargeOf(a: Account) = classes.values.filter { it.incharge == a.id }
    private fun subjectsOf(a: Account, c: Klass) =
        if (a.office) c.subjects.keys.toList() else c.subjects.filterValues { it == a.id }.keys.toList()
    private fun parentsOf(k: String) = students.filter { it.cls == k && it.parent > 0 }.map { it.parent }.distinct()
    private fun staffName(id: Int) = if (id == 0) "School office" else accounts[id]?.name ?: "Teacher"
    /** The staff a parent can write to about [st]: the class teacher and the subject teachers (the office as 0). */
    private fun teachersOf(st: Student): List<Int> {
        val c = classes[st.cls] ?: return emptyList()
        return (listOf(c.incharge) + c.subjects.values).map { id -> if (accounts[id]?.office == true) 0 else id }.distinct()
    }

    private fun requireStaff(a: Account) {
        if (!staffSide(a)) refuse(403, "This is only for the school's staff.")
    }

    // ================= log-in =================

    fun account(token: String?): Account? = token?.let { tokens[it] }?.let { accounts[it] }

    private fun byMobile(mobile: String): Account {
        if (!mobile.matches(Regex("^\\d{10}$"))) refuse(400, "Please enter your 10-digit mobile number.")
        return accounts.values.firstOrNull { it.mobile == mobile }
            ?: refuse(404, "This mobile number is not registered with the school. Please call the school office to add it.")
    }

    /** Makes a new 6-digit code and sends it; the WhatsApp message is the line written to [out]. */
    private fun sendCode(a: Account) {
        a.code = "%06d".format(random.nextInt(1_000_000)); a.codeAt = now(); a.codeTries = 0
        out.println("WhatsApp to ${a.mobile}: code ${a.code}")
        out.flush()
    }

    private fun checkCode(a: Account, code: String) {
        val c = a.code ?: refuse(400, "Please ask for a code first.")
        if (Duration.between(a.codeAt ?: now(), now()).toMinutes() >= 10) {
            a.code = null; refuse(400, "That code has expired. Please tap \"Send the code again\".")
        }
        if (code != c) {
            if (++a.codeTries >= 5) { a.code = null; refuse(400, "Too many wrong tries. Please ask for a new code.") }
            refuse(400, "That code is not right. Please check the WhatsApp message and try again.")
        }
    }

    private fun loggedIn(a: Account): JSONObject {
        val t = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[t] = a.id
        return JSONObject().put("token", t).put("name", a.name).put("staff", a.staff).put("driver", a.driver)
            .put("parent", a.parent).put("initials", a.initials)
    }

    fun login(b: JSONObject): JSONObject {
        val a = byMobile(b.optString("mobile").trim())
        if (a.pin != null) return JSONObject().put("has_pin", true).put("sent", false).put("message", "")
        sendCode(a)
        return JSONObject().put("has_pin", false).put("sent", true)
            .put("message", "We have sent a 6-digit code to your WhatsApp number.")
    }

    fun pin(b: JSONObject): JSONObject {
        val a = byMobile(b.optString("mobile").trim())
        val p = a.pin ?: refuse(400, "No PIN is set for this number yet. Please get a code on WhatsApp to set one.")
        if (b.optString("pin").trim() != p) refuse(403, "That PIN is not right. Please try again, or tap \"Forgot PIN?\".")
        return loggedIn(a)
    }

    fun otp(b: JSONObject): JSONObject {
        sendCode(byMobile(b.optString("mobile").trim()))
        return JSONObject()
    }

    fun verify(b: JSONObject): JSONObject {
        checkCode(byMobile(b.optString("mobile").trim()), b.optString("code").trim())
        return JSONObject()
    }

    fun setPin(b: JSONObject): JSONObject {
        val a = byMobile(b.optString("mobile").trim())
        val p = b.optString("pin").trim()
        if (!p.matches(Regex("^\\d{4,6}$"))) refuse(400, "The PIN must be 4 to 6 digits.")
        checkCode(a, b.optString("code").trim())
        a.code = null
        a.pin = p
        return loggedIn(a)
    }

    // ================= attendance =================

    private fun holiday(): String? = holidays[today()]

    /** A child's attendance code today: P, A, L, H or "" (not marked yet). */
    private fun attOf(st: Student) = if (holiday() != null) "H" else if (st.attDay == today()) st.att else ""
    private fun attText(code: String) = when (code) {
        "P" -> "Present"; "A" -> "Absent"; "L" -> "Leave"; "H" -> "Holiday"; else -> "Not marked yet"
    }
    private fun savedToday(c: Klass) = c.saved?.takeIf { it.toLocalDate() == today() }

    /** The account's own attendance, started afresh on a new day. */
    private fun day(a: Account): Account {
        if (a.attDay != today()) {
            a.attDay = today(); a.state = "none"; a.inAt = null; a.outAt = null; a.breakAt = null
            a.notes.clear(); a.leave = 0.0
        }
        return a
    }

    fun att(a: Account): JSONObject {
        requireStaff(a)
        day(a)
        val my = JSONObject().put("state", a.state).put("in", a.inAt?.format(hm) ?: "")
            .put("out", a.outAt?.format(hm) ?: "").put("notes", JSONArray(a.notes)).put("leave", a.leave)
        val inc = JSONArray()
        for (c in inchargeOf(a)) inc.put(JSONObject().put("k", c.k).put("label", c.label))
        return JSONObject().put("my", my).put("holiday", holiday() != null).put("holiday_name", holiday() ?: "")
            .put("start", start.format(hm)).put("end", end.format(hm)).put("ontime", ontime.format(hm))
            .put("incharge", inc)
    }

    private fun metres(lat2: Double, lng2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat); val dLng = Math.toRadians(lng2 - lng)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * r * asin(sqrt(h))
    }

    fun mark(a: Account, b: JSONObject): JSONObject {
        requireStaff(a)
        day(a)
        holiday()?.let { refuse(409, "Today is a holiday ($it). No attendance is needed.") }
        val act = b.optString("act")
        when (a.state) {
            "leave" -> refuse(409, "You are on leave today, so there is nothing to mark.")
            "absent" -> refuse(409, "You are marked absent today. Please speak to the school office.")
            "done" -> refuse(409, "Your leaving is already marked at ${a.outAt?.format(hm)}. The day is complete.")
        }
        val need = when (act) { "in" -> "none"; "goout", "out" -> "in"; "back" -> "out"
            else -> refuse(400, "That is not an attendance mark.") }
        if (a.state != need) refuse(409, when {
            a.state == "none" -> "Please mark your arrival first."
            act == "in" -> "Your arrival is already marked at ${a.inAt?.format(hm)}."
            a.state == "out" -> "You are marked out of school. Please mark \"I'm back\" first."
            else -> "You are already marked back at school."
        })
        val la = b.optDouble("lat"); val ln = b.optDouble("lng")
        if (la.isNaN() || ln.isNaN()) refuse(400, "Your location is needed to mark attendance. Please turn on Location and try again.")
        val d = metres(la, ln)
        if (d > radius) {
            val far = if (d >= 1000) "%.1f km".format(Locale.ENGLISH, d / 1000) else "${d.roundToInt()} m"
            refuse(403, "You are not at school. You are about $far away; marking works only within ${radius.roundToInt()} m of the school.")
        }
        val t = now().toLocalTime()
        when (act) {
            "in" -> {
                a.state = "in"; a.inAt = t
                val late = Duration.between(ontime, t).toMinutes()
                if (late > 0) a.notes.add("Late by $late min")
                if (late > 60) a.leave += 0.5
            }
            "goout" -> { a.state = "out"; a.breakAt = t }
            "back" -> { a.state = "in"; a.notes.add("Out ${a.breakAt?.format(hm)} – ${t.format(hm)}"); a.breakAt = null }
            "out" -> {
                a.state = "done"; a.outAt = t
                val early = Duration.between(t, end).toMinutes()
                if (early > 0) a.notes.add("Left $early min early")
                if (early > 60) a.leave += 0.5
            }
        }
        return JSONObject()
    }

    /** A class the account keeps for attendance. */
    private fun kept(a: Account, k: String): Klass {
        requireStaff(a)
        val c = klass(k)
        if (c.incharge != a.id) refuse(403, "You are not the class teacher of ${c.label}.")
        return c
    }

    fun classSheet(a: Account, k: String): JSONObject {
        val c = kept(a, k)
        val arr = JSONArray()
        for (st in students.filter { it.cls == c.k }) {
            val code = attOf(st)
            arr.put(JSONObject().put("id", st.id).put("name", st.name).put("adm", st.adm).put("father", st.father)
                .put("s", if (code == "A" || code == "L") code else "P"))
        }
        return JSONObject().put("students", arr).put("saved", savedToday(c)?.let { "at " + it.format(hm) } ?: "")
    }

    fun saveClass(a: Account, k: String, marks: JSONObject): JSONObject {
        val c = kept(a, k)
        holiday()?.let { refuse(409, "Today is a holiday ($it). No attendance is needed.") }
        val kids = students.filter { it.cls == c.k }
        val set = HashMap<String, String>()
        for (id in marks.keys()) {
            if (kids.none { it.id == id }) refuse(400, "A student in the list is not in ${c.label}. Please load the class again.")
            val m = marks.optString(id)
            if (m !in listOf("A", "L", "P")) refuse(400, "Each mark must be P, A or L.")
            set[id] = m
        }
        for (st in kids) { st.att = set[st.id] ?: "P"; st.attDay = today() }
        c.saved = now()
        return JSONObject()
    }

    // ================= home and children =================

    private fun note(kind: String, title: String, text: String, time: String, action: String, label: String) =
        JSONObject().put("kind", kind).put("title", title).put("text", text).put("time", time)
            .put("action", action).put("label", label)

    private fun whenText(at: LocalDateTime): String = when (at.toLocalDate()) {
        today() -> at.format(hm)
        today().minusDays(1) -> "Yesterday"
        else -> at.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
    }

    private fun dayWord(d: LocalDate) = when (d) {
        today() -> "Today"; today().plusDays(1) -> "Tomorrow"; today().minusDays(1) -> "Yesterday"
        else -> d.format(shortDay)
    }

    private fun unread(a: Account, side: String) =
        if (side == "staff") msgs.count { it.staff == me(a) && it.fromParent && !it.read }
        else msgs.count { it.parent == a.id && !it.fromParent && !it.read }

    private fun chatNote(a: Account, side: String): JSONObject? {
        val new = msgs.filter { !it.read && if (side == "staff") it.staff == me(a) && it.fromParent
            else it.parent == a.id && !it.fromParent }
        if (new.isEmpty()) return null
        val from = new.map { if (side == "staff") accounts[it.parent]?.name ?: "A parent" else staffName(it.staff) }.distinct()
        return note("chat", if (new.size == 1) "1 new message" else "${new.size} new messages",
            "From " + from.joinToString(", "), whenText(new.last().at), "chat", "Open chat")
    }

    fun home(a: Account): JSONObject {
        val t = today(); val hour = LocalDateTime.now(clock).hour
        val chips = JSONArray(); val notes = JSONArray()
        val kids = kidsOf(a)
        for (st in kids) chips.put("${first(st.name)}: ${attText(attOf(st))}")
        val hwToday = work.filter { w -> w.kind == "hw" && w.date == t && kids.any { it.cls == w.cls } }
        if (kids.isNotEmpty()) chips.put(when (hwToday.size) { 0 -> "No homework yet today"; 1 -> "1 homework today"
            else -> "${hwToday.size} homework today" })

        // what the parent side has to say
        for (st in kids) {
            val c = classes[st.cls] ?: continue
            val at = savedToday(c)?.format(hm) ?: ""
            when (attOf(st)) {
                "A" -> notes.put(note("absent", "${first(st.name)} is absent today",
                    "${st.name} is marked absent in ${c.label}. If this is not right, please call the school office.",
                    at, "kids", "See my children"))
                "L" -> notes.put(note("leave", "${first(st.name)} is on leave today",
                    "${st.name} is marked on leave in ${c.label}.", at, "kids", "See my children"))
            }
        }
        for (cls in kids.map { it.cls }.distinct()) {
            val subs = hwToday.filter { it.cls == cls }.map { it.subject }.distinct()
            if (subs.isEmpty()) continue
            val names = kids.filter { it.cls == cls }.joinToString(" and ") { first(it.name) }
            notes.put(note("homework", "Homework for $names", subs.joinToString(", ") + " – posted today.",
                "", "hw", "See homework"))
        }
        if (kids.isNotEmpty()) chatNote(a, "parent")?.let { notes.put(it) }
        for (ts in tests.filter { ts -> ts.date != null && !ts.date!!.isBefore(t) && !ts.date!!.isAfter(t.plusDays(1)) &&
                kids.any { it.cls == ts.cls } }) {
            val names = kids.filter { it.cls == ts.cls }.joinToString(" and ") { first(it.name) }
            notes.put(note("test", "${ts.subject} test ${dayWord(ts.date!!).lowercase()}",
                "${ts.syllabus} ($names, ${classes[ts.cls]?.label})".trim(), "", "tests", "See office tests"))
        }
        for (st in kids.filter { it.bus.isNotEmpty() })
            notes.put(note("bus", "School bus", "${first(st.name)} travels on ${st.bus}. See where the bus is now.",
                "", "track", "Track the bus"))

        // what the staff side has to say
        if (staffSide(a)) {
            day(a)
            chips.put(when {
                holiday() != null -> "Holiday today"
                a.state == "none" -> "Arrival not marked yet"
                a.state == "in" -> "Arrived ${a.inAt?.format(hm)}"
                a.state == "out" -> "Out of school"
                a.state == "done" -> "Left ${a.outAt?.format(hm)}"
                else -> if (a.state == "leave") "On leave today" else "Absent today"
            })
            if (holiday() == null) {
                if (a.state == "none") notes.put(note("arrival", "Mark your arrival",
                    "School starts at ${start.format(hm)}. You are on time till ${ontime.format(hm)}.", "", "att", "Mark arrival"))
                if (a.state == "in" && !LocalDateTime.now(clock).toLocalTime().isBefore(end))
                    notes.put(note("leaving", "Mark your leaving", "School ended at ${end.format(hm)}. Mark your leaving as you go.",
                        "", "att", "Mark leaving"))
                for (c in inchargeOf(a)) {
                    val saved = savedToday(c)
                    chips.put(c.label + if (saved != null) ": attendance saved" else ": attendance not taken")
                    if (saved == null) notes.put(note("classatt", "${c.label} attendance",
                        "The attendance of ${c.label} is not saved yet today.", "", "class:${c.k}", "Take attendance"))
                }
            }
            chatNote(a, "staff")?.let { notes.put(it) }
        }

        val r = JSONObject().put("name", a.name)
            .put("greet", when { hour < 12 -> "Good morning"; hour < 17 -> "Good afternoon"; else -> "Good evening" })
            .put("chips", chips).put("date", t.format(longDay)).put("notes", notes)
            .put("staff", a.staff).put("driver", a.driver).put("parent", a.parent).put("initials", a.initials)
            .put("board", kids.any { classes[it.cls]?.board == true })
        if (staffSide(a)) {
            val subs = JSONObject()
            for (c in classesOf(a)) subs.put(c.k, JSONArray(subjectsOf(a, c)))
            r.put("subjects", subs)
        }
        return r
    }

    fun kids(a: Account): JSONObject {
        val arr = JSONArray()
        for (st in kidsOf(a)) {
            val code = attOf(st)
            // the latest day with homework within the last few days
            val d = (0L..3L).map { today().minusDays(it) }
                .firstOrNull { d -> work.any { it.cls == st.cls && it.kind == "hw" && it.date == d } }
            val hw = JSONArray()
            if (d != null) for (w in work.filter { it.cls == st.cls && it.kind == "hw" && it.date == d })
                hw.put(JSONObject().put("subject", w.subject).put("text", w.text))
            arr.put(JSONObject().put("id", st.id).put("name", st.name).put("class", classes[st.cls]?.label ?: st.cls)
                .put("adm", st.adm).put("att_code", code).put("att", attText(code))
                .put("hw_date", d?.let { dayWord(it) } ?: "").put("hw", hw))
        }
        return JSONObject().put("date", today().format(longDay)).put("kids", arr)
    }

    // ================= chat =================

    private fun side(a: Account, q: Map<String, String>): String = when (q["as"]) {
        "staff" -> { requireStaff(a); "staff" }
        "parent" -> "parent"
        else -> refuse(400, "Please say whether you write as a parent or as staff.")
    }

    private fun thread(p: Int, st: Int) = msgs.filter { it.parent == p && it.staff == st }

    private fun lastOf(th: List<Msg>, o: JSONObject, reader: String): JSONObject {
        val last = th.lastOrNull()
        return o.put("last", last?.text ?: "").put("when", last?.let { whenText(it.at) } ?: "")
            .put("unread", th.count { !it.read && it.fromParent == (reader == "staff") })
    }

    /** The staff a parent may write to: their children's teachers, the office, and anyone already in a thread. */
    private fun parentMayReach(a: Account) =
        (kidsOf(a).flatMap { teachersOf(it) } + 0 + msgs.filter { it.parent == a.id }.map { it.staff }).distinct()

    /** The parents a staff viewer may write to: parents of their classes (any parent, for the office). */
    private fun staffMayReach(a: Account, p: Int): Boolean {
        val acc = accounts[p] ?: return false
        if (students.none { it.parent == acc.id }) return false
        if (a.office) return true
        val mine = classesOf(a).map { it.k }
        return students.any { it.parent == p && it.cls in mine } || msgs.any { it.parent == p && it.staff == me(a) }
    }

    fun chat(a: Account, q: Map<String, String>): JSONObject {
        val side = side(a, q)
        if (q["count"] == "1") return JSONObject().put("unread", unread(a, side))
        if (q.containsKey("roster")) { if (side != "staff") refuse(403, "This is only for the school's staff."); return roster(a, q.getValue("roster")) }
        if (q.containsKey("class")) {
            if (side != "staff") refuse(403, "This is only for the school's staff.")
            val c = klass(q.getValue("class"))
            if (c !in classesOf(a)) refuse(403, "${c.label} is not one of your classes.")
            val arr = JSONArray()
            for (m in classMsgs.filter { it.cls == c.k && it.staff == me(a) })
                arr.put(JSONObject().put("text", m.text).put("when", stamp(m.at)))
            return JSONObject().put("messages", arr)
        }
        if (q.containsKey("parent") || q.containsKey("staff")) {
            val p = q["parent"]?.toIntOrNull() ?: -1; val st = q["staff"]?.toIntOrNull() ?: -1
            checkParty(a, side, p, st)
            val arr = JSONArray()
            for (m in thread(p, st)) {
                val mine = m.fromParent == (side == "parent")
                if (!mine) m.read = true
                arr.put(JSONObject().put("mine", mine).put("text", m.text).put("when", stamp(m.at)))
            }
            return JSONObject().put("messages", arr)
        }
        return if (side == "parent") parentList(a) else staffList(a)
    }

    private fun stamp(at: LocalDateTime) =
        if (at.toLocalDate() == today()) at.format(hm) else at.format(DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.ENGLISH))

    private fun checkParty(a: Account, side: String, p: Int, st: Int) {
        val ok = if (side == "parent") p == a.id && st in parentMayReach(a)
                 else st == me(a) && staffMayReach(a, p)
        if (!ok) refuse(403, "This chat is not open to you.")
    }

    private fun latest(p: Int, st: Int) = thread(p, st).lastOrNull()?.at ?: LocalDateTime.MIN

    private fun parentList(a: Account): JSONObject {
        val kids = kidsOf(a)
        val threads = JSONArray()
        for (st in parentMayReach(a).sortedByDescending { latest(a.id, it) }) {
            val sub = if (st == 0) "$name office" else kids.mapNotNull { kid ->
                val c = classes[kid.cls] ?: return@mapNotNull null
                val roles = (if (c.incharge == st) listOf("Class teacher") else emptyList()) +
                    c.subjects.filterValues { it == st }.keys
                if (roles.isEmpty()) null else roles.joinToString(", ") + " – ${first(kid.name)}"
            }.joinToString("; ")
            threads.put(lastOf(thread(a.id, st), JSONObject().put("parent", a.id).put("staff", st)
                .put("name", staffName(st)).put("sub", sub), "parent"))
        }
        return JSONObject().put("unread", unread(a, "parent")).put("threads", threads)
    }

    private fun staffList(a: Account): JSONObject {
        val m = me(a)
        val cls = JSONArray()
        for (c in classesOf(a)) {
            val ps = parentsOf(c.k)
            cls.put(JSONObject().put("k", c.k).put("label", c.label).put("parents", ps.size).put("office", a.office)
                .put("unread", msgs.count { it.staff == m && it.fromParent && !it.read && it.parent in ps }))
        }
        val mine = classesOf(a).map { it.k }
        val threads = JSONArray()
        for (p in msgs.filter { it.staff == m }.map { it.parent }.distinct().sortedByDescending { latest(it, m) }) {
            val kids = students.filter { it.parent == p }
            val kid = kids.firstOrNull { it.cls in mine } ?: kids.firstOrNull()
            threads.put(lastOf(thread(p, m), JSONObject().put("parent", p).put("staff", m)
                .put("name", kid?.name ?: accounts[p]?.name ?: "").put("label", kid?.let { classes[it.cls]?.label } ?: ""), "staff"))
        }
        return JSONObject().put("unread", unread(a, "staff")).put("classes", cls).put("threads", threads)
    }

    private fun roster(a: Account, k: String): JSONObject {
        val c = klass(k)
        if (c !in classesOf(a)) refuse(403, "${c.label} is not one of your classes.")
        val m = me(a)
        val arr = JSONArray()
        for (st in students.filter { it.cls == c.k }) {
            arr.put(lastOf(thread(st.parent, m), JSONObject().put("name", st.name).put("parent", st.parent)
                .put("staff", m).put("father", st.father).put("mine", st.parent == a.id), "staff"))
        }
        return JSONObject().put("students", arr).put("parents", parentsOf(c.k).size).put("staff", m)
    }

    fun post(a: Account, b: JSONObject): JSONObject {
        val side = side(a, mapOf("as" to b.optString("as")))
        val text = b.optString("text").trim()
        if (text.isEmpty()) refuse(400, "Please write a message first.")
        if (text.length > 2000) refuse(400, "That message is too long. Please make it shorter.")
        if (b.has("class")) {
            if (side != "staff") refuse(403, "This is only for the school's staff.")
            val c = klass(b.optString("class"))
            if (c !in classesOf(a)) refuse(403, "${c.label} is not one of your classes.")
            if (b.optBoolean("office") && !a.office) refuse(403, "Only the school office can write as the office.")
            val ps = parentsOf(c.k)
            if (ps.isEmpty()) refuse(409, "No parent of this class has an account yet.")
            val at = now()
            classMsgs.add(ClassMsg(c.k, me(a), text, at))
            for (p in ps) msgs.add(Msg(p, me(a), false, text, at, false))
            return JSONObject()
        }
        val p = b.optInt("parent", -1); val st = b.optInt("staff", -1)
        checkParty(a, side, p, st)
        msgs.add(Msg(p, st, side == "parent", text, now(), false))
        return JSONObject()
    }

    // ================= academics =================

    private fun remark(pct: Int) = when {
        pct >= 90 -> "Excellent"; pct >= 75 -> "Very good"; pct >= 60 -> "Good"; pct >= 40 -> "Fair"
        else -> "Needs more practice"
    }

    private fun mayComplete(a: Account, t: Test) =
        staffSide(a) && (a.office || t.by == a.id || classes[t.cls]?.subjects?.get(t.subject) == a.id)

    private fun testJson(t: Test, a: Account, staff: Boolean, kid: Student?): JSONObject {
        val d = t.date
        val o = JSONObject().put("id", t.id).put("subject", t.subject)
            .put("short", if (d == null) "Date not set" else dayWord(d))
            .put("day", d?.format(longDay) ?: "").put("class", classes[t.cls]?.label ?: t.cls)
            .put("max", t.max).put("syllabus", t.syllabus).put("can", staff && d == null && mayComplete(a, t))
        if (d == null || !d.isBefore(today())) return o
        val present = t.results.values.filterNotNull()
        val out = if (kid != null) t.results.containsKey(kid.id) else t.results.isNotEmpty()
        o.put("result_out", out)
        if (!out) return o
        if (present.isNotEmpty()) {
            o.put("high", present.max())
            o.put("avg", (present.average() * 10).roundToInt() / 10.0)
        }
        if (kid != null) {
            val marks = t.results[kid.id]
            o.put("absent", marks == null)
            if (marks != null) {
                o.put("marks", marks)
                if (t.max > 0) { val pct = (marks * 100 / t.max).roundToInt(); o.put("pct", pct).put("remark", remark(pct)) }
            }
            o.put("note", t.notes[kid.id] ?: "").put("reply", t.replies[kid.id] ?: "").put("discussed", kid.id in t.discussed)
        }
        return o
    }

    fun hw(a: Account, q: Map<String, String>): JSONObject {
        val staff = q["as"] == "staff"
        if (staff) requireStaff(a)
        val who = JSONArray()
        val ids: List<String>
        if (staff) {
            val cs = classesOf(a)
            if (cs.isEmpty()) refuse(404, "No class is in your name yet. Please ask the school office.")
            cs.forEach { who.put(JSONObject().put("id", it.k).put("label", it.label)) }
            ids = cs.map { it.k }
        } else {
            val kids = kidsOf(a)
            if (kids.isEmpty()) refuse(404, "No children are linked to your account. Please contact the school office.")
            kids.forEach { who.put(JSONObject().put("id", it.id).put("label", first(it.name))) }
            ids = kids.map { it.id }
        }
        val sel = q["sel"]?.takeIf { it in ids } ?: ids[0]
        val kid = if (staff) null else students.first { it.id == sel }
        val c = klass(kid?.cls ?: sel)
        val t = today()
        val date = q["date"].orEmpty().let {
            if (it.isEmpty()) t else try { LocalDate.parse(it) } catch (e: Exception) { refuse(400, "That date is not right.") }
        }.let { if (it.isAfter(t)) t else it }

        fun list(kind: String, withBring: Boolean): JSONArray {
            val arr = JSONArray()
            for (w in work.filter { it.cls == c.k && it.date == date && it.kind == kind }) {
                val o = JSONObject().put("subject", w.subject).put("text", w.text)
                if (withBring) o.put("bring", JSONArray(w.bring))
                arr.put(o)
            }
            return arr
        }
        val mine = tests.filter { it.cls == c.k }
        val coming = JSONArray(); val upcoming = JSONArray(); val past = JSONArray()
        mine.filter { it.date != null && !it.date!!.isBefore(t) }.sortedBy { it.date }.forEach { coming.put(testJson(it, a, staff, kid)) }
        mine.filter { it.date == null }.forEach { upcoming.put(testJson(it, a, staff, kid)) }
        mine.filter { it.date?.isBefore(t) == true }.sortedByDescending { it.date }.forEach { past.put(testJson(it, a, staff, kid)) }

        val r = JSONObject().put("who", who).put("sel", sel).put("date", date.toString()).put("day", date.format(shortDay))
            .put("today", date == t).put("prev", date.minusDays(1).toString())
            .put("next", if (date.isBefore(t)) date.plusDays(1).toString() else "")
            .put("tomorrow", t.plusDays(1).toString())
            .put("hw", list("hw", true)).put("cw", list("cw", false))
            .put("coming", coming).put("upcoming", upcoming).put("past", past).put("k", c.k)
        if (staff) r.put("subjects", JSONArray(subjectsOf(a, c)))
        return r
    }

    fun reply(a: Account, b: JSONObject): JSONObject {
        val kid = kidsOf(a).firstOrNull { it.id == b.optString("kid") }
            ?: refuse(403, "That child is not linked to your account.")
        val t = tests.firstOrNull { it.id == b.optInt("id") && it.cls == kid.cls } ?: refuse(404, "There is no such test.")
        if (!t.results.containsKey(kid.id)) refuse(409, "The result of this test is not out yet.")
        val reply = b.optString("reply")
        if (reply !in listOf("home", "normal", "strict")) refuse(400, "Please pick one of the three responses.")
        if (t.replies.containsKey(kid.id)) refuse(409, "Your response has already been sent. It cannot be changed now.")
        t.replies[kid.id] = reply
        return JSONObject()
    }

    fun test(a: Account, b: JSONObject): JSONObject {
        requireStaff(a)
        when (b.optString("act")) {
            "add" -> {
                val c = klass(b.optString("class"))
                if (c !in classesOf(a)) refuse(403, "${c.label} is not one of your classes.")
                val subject = b.optString("subject")
                if (subject !in subjectsOf(a, c)) refuse(403, "You do not teach $subject in ${c.label}.")
                val detail = b.optString("detail").trim()
                if (detail.isEmpty()) refuse(400, "Please write the chapter or revision.")
                tests.add(Test((tests.maxOfOrNull { it.id } ?: 0) + 1, c.k, subject, detail, 0, null, a.id,
                    emptyMap(), emptyMap(), emptySet(), HashMap()))
            }
            "done" -> {
                val t = tests.firstOrNull { it.id == b.optInt("id") } ?: refuse(404, "There is no such test.")
                if (t.date != null) refuse(409, "This test already has a date.")
                if (!mayComplete(a, t)) refuse(403, "Only the teacher of ${t.subject} can assign this test's date.")
                val d = try { LocalDate.parse(b.optString("date")) } catch (e: Exception) { refuse(400, "That date is not right.") }
                if (d.isBefore(today())) refuse(400, "The test date cannot be before today.")
                t.date = d
            }
            else -> refuse(400, "That is not a test action.")
        }
        return JSONObject()
    }

    fun diary(a: Account): JSONObject {
        requireStaff(a)
        val t = today()
        val rows = JSONArray()
        fun row(c: Klass, subject: String) {
            val today = work.filter { it.cls == c.k && it.date == t }
            val map = JSONObject()
            today.groupBy { it.subject }.forEach { (s, ws) -> map.put(s, JSONArray(ws.map { it.text })) }
            val posts = JSONArray()
            today.filter { subject.isEmpty() || it.subject == subject }.map { it.subject }.distinct()
                .forEach { posts.put(JSONObject().put("class", c.label).put("subject", it)) }
            rows.put(JSONObject().put("base", c.k).put("label", c.label).put("subject", subject).put("streams", c.streams)
                .put("items", JSONArray(today.filter { it.subject == subject }.map { it.text }))
                .put("items_map", map).put("posts", posts))
        }
        // the office writes for its own classes with any subject; a teacher has a row per subject taught
        if (a.office) inchargeOf(a).forEach { row(it, "") }
        else classesOf(a).forEach { c -> subjectsOf(a, c).forEach { row(c, it) } }
        val subjects = (if (a.office) classes.values.flatMap { it.subjects.keys }
                        else classesOf(a).flatMap { subjectsOf(a, it) }).distinct()
        val cls = JSONArray()
        classesOf(a).forEach { cls.put(JSONObject().put("base", it.k).put("label", it.label)) }
        return JSONObject().put("can", a.diary).put("office", a.office).put("day", t.toString())
            .put("subjects", JSONArray(subjects)).put("rows", rows).put("classes", cls)
    }
}
