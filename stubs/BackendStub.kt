// Stand-in for the app's PHP backend (shared/API.md), not the real one: a small HTTP server on the
// JDK's com.sun.net.httpserver that computes every reply from its own state. The agents' app is not
// here, so sales come from the seed file (stubs/seed.json) or from this class's Kotlin API.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.synerel.two_d_admin.utils.TutNumberUtils
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class BackendStub {
    data class Admin(val id: Int, val username: String, val password: String, var isActive: Boolean = true)
    data class Agent(
        val id: Int, val displayId: Int, val adminId: Int, var username: String, var password: String,
        var commission: Int, var compensation: Int, var tutRatio: Int, var isActive: Boolean
    )
    data class Time(
        val id: Int, val adminId: Int, var time: String, var commission: Int, var ratio: Int,
        var tutRatio: Int, var tutPercentage: Int, var isActive: Boolean
    )
    data class Sale(val userId: Int, val adminId: Int, val sessionId: Int, val date: String, val number: String, val amount: Int)
    data class Winner(val adminId: Int, val sessionId: Int, val date: String, val number: String)
    data class Closed(val id: Int, val adminId: Int, val sessionId: Int, val date: String, val number: String)
    data class Totals(val subTotal: Int, val commission: Int, val afterCommission: Int, val payout: Int, val tutPayout: Int, val profitLoss: Int)

    val admins = mutableListOf<Admin>()
    val agents = mutableListOf<Agent>()
    val times = mutableListOf<Time>()
    val sales = mutableListOf<Sale>()
    val winners = mutableListOf<Winner>()
    val closed = mutableListOf<Closed>()
    /** (admin id, session id) -> number -> break amount */
    val breakAmounts = mutableMapOf<Pair<Int, Int>, MutableMap<String, Int>>()
    /** (admin id, session id, day received) -> the latest totals saved by save_session_totals.php that day */
    val sessionTotals = mutableMapOf<Triple<Int, Int, String>, Totals>()
    val messages = mutableListOf<Pair<Int, String>>()
    /** Endpoints that answer with a failure, for tests of the app's error paths. */
    val failing = mutableSetOf<String>()
    private var nextId = 1000
    private var server: HttpServer? = null

    val url: String get() = "http://127.0.0.1:${server!!.address.port}/backend/"

    /** Listens on a free loopback port. */
    fun start(): BackendStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/backend/") { exchange -> respond(exchange) }
            start()
        }
        return this
    }

    /** Replaces all state by the seed; a sale dated "today" gets today's date. */
    @Synchronized
    fun load(seed: File) {
        listOf(admins, agents, times, sales, winners, closed, messages, failing).forEach { it.clear() }
        breakAmounts.clear()
        sessionTotals.clear()
        val json = JSONObject(seed.readText())
        objects(json.optJSONArray("admins")).forEach { admins.add(Admin(it.getInt("id"), it.getString("username"), it.getString("password"), it.optInt("is_active", 1) == 1)) }
        objects(json.optJSONArray("times")).forEach {
            times.add(Time(it.getInt("id"), it.getInt("admin_id"), it.getString("time"), it.getInt("commission"), it.getInt("ratio"),
                it.optInt("tut_ratio"), it.optInt("tut_percentage", 10), it.optInt("is_active", 1) == 1))
        }
        objects(json.optJSONArray("users")).forEach {
            agents.add(Agent(it.getInt("id"), it.optInt("display_id", it.getInt("id")), it.getInt("admin_id"), it.getString("username"),
                it.getString("password"), it.getInt("commission"), it.optInt("compensation", 85), it.optInt("tut_ratio"), it.optInt("is_active", 1) == 1))
        }
        objects(json.optJSONArray("sales")).forEach {
            addSale(it.getInt("user_id"), it.getInt("session_id"), it.getString("number"), it.getInt("amount"), it.optString("date", "today"))
        }
    }

    /** A sale of the agent (the agents' app is absent); "today" means today's date. */
    @Synchronized
    fun addSale(userId: Int, sessionId: Int, number: String, amount: Int, date: String = "today") {
        val adminId = agents.first { it.id == userId }.adminId
        sales.add(Sale(userId, adminId, sessionId, if (date == "today") LocalDate.now().toString() else date, number, amount))
    }

    private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    private fun respond(exchange: HttpExchange) {
        val body = try {
            val params = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.bufferedReader().readText())
            synchronized(this) { handle(exchange.requestURI.path.substringAfterLast('/'), params) }
        } catch (e: Exception) {
            error(e.toString())
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parse(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun ok() = JSONObject().put("status", "success")
    private fun okBoth() = ok().put("success", true)
    private fun error(message: String) = JSONObject().put("status", "error").put("success", false).put("message", message)
    private fun sums(rows: List<Sale>) = rows.groupBy { it.number }.mapValues { (_, r) -> r.sumOf { it.amount } }.toSortedMap()

    private fun handle(name: String, p: Map<String, String>): JSONObject {
        val adminId = p["admin_id"]?.toIntOrNull() ?: 0
        val sessionId = p["session_id"]?.toIntOrNull() ?: 0
        fun byAdmin(id: Int) = adminId <= 0 || id == adminId
        fun bySession(id: Int) = sessionId <= 0 || id == sessionId
        fun int(key: String) = p[key]?.toIntOrNull() ?: 0
        if (name in failing) return error("Service unavailable")
        val currentSales = sales.filter { byAdmin(it.adminId) && bySession(it.sessionId) && (p["date"] == null || it.date == p["date"]) }
        return when (name) {
            "admin_login.php" -> {
                val admin = admins.find { it.username == p["username"] && it.password == p["password"] }
                when {
                    admin == null -> error("Invalid username or password")
                    !admin.isActive -> error("Account is inactive")
                    else -> ok().put("admin_id", admin.id).put("username", admin.username)
                }
            }
            "check_admin_status.php" -> {
                val admin = admins.find { it.id == adminId }
                ok().put("exists", admin != null).put("is_active", admin?.isActive == true)
            }
            "update_schema.php" -> ok()
            "send_admin_message.php" -> { messages.add(adminId to p["message"].orEmpty()); ok() }
            "get_times.php", "get_time_settings.php" -> okBoth().put("data", JSONArray(times.filter { byAdmin(it.adminId) }.map { timeJson(it) }))
            "add_time.php", "update_time.php" -> saveTime(name == "add_time.php", p, adminId)
            "get_admin_summary.php" -> {
                val total = currentSales.sumOf { it.amount }
                val rate = times.find { it.id == sessionId }?.commission ?: 0
                ok().put("data", JSONObject().put("total_sales", total).put("commission_rate", rate)
                    .put("commission_amount", total * rate / 100).put("net_amount", total - total * rate / 100))
            }
            "reset_list_data.php", "reset_all_data.php" -> {
                sales.removeAll { byAdmin(it.adminId) }
                if (name == "reset_all_data.php") {
                    winners.removeAll { byAdmin(it.adminId) }
                    closed.removeAll { byAdmin(it.adminId) }
                    breakAmounts.keys.removeAll { byAdmin(it.first) }
                    sessionTotals.keys.removeAll { byAdmin(it.first) }
                    messages.removeAll { byAdmin(it.first) }
                }
                ok()
            }
            "get_next_user_id.php" -> ok().put("next_id", nextDisplayId(adminId))
            "add_user.php", "update_user.php" -> saveAgent(name == "add_user.php", p, adminId)
            "delete_user.php" -> if (agents.removeAll { it.id == int("id") && byAdmin(it.adminId) }) ok() else error("User not found")
            "get_users.php" -> {
                val date = p["date"].orEmpty()
                val rows = agents.filter { byAdmin(it.adminId) }.map { agent ->
                    val total = sales.filter { it.userId == agent.id && bySession(it.sessionId) && (date.isEmpty() || it.date == date) }.sumOf { it.amount }
                    val commission = total * agent.commission / 100
                    JSONObject().put("id", agent.id).put("display_id", agent.displayId).put("username", agent.username)
                        .put("password", agent.password).put("commission", agent.commission).put("compensation", agent.compensation)
                        .put("tut_ratio", agent.tutRatio).put("is_active", if (agent.isActive) 1 else 0)
                        .put("total_sales", total).put("commission_amount", commission).put("net_amount", total - commission)
                }
                ok().put("data", JSONArray(rows))
            }
            "get_user_all_numbers.php" -> {
                val date = p["date"].orEmpty()
                val rows = sales.filter { it.userId == int("user_id") && bySession(it.sessionId) && (date.isEmpty() || it.date == date) }
                ok().put("data", JSONArray(rows.map { JSONObject().put("number", it.number).put("amount", it.amount) }))
            }
            "get_combined_numbers.php" -> {
                val totals = sums(sales.filter { it.userId == int("sub_user_id") })
                ok().put("data", JSONArray(totals.map { (n, a) -> JSONObject().put("number", n).put("amount", a) })).put("grand_total", totals.values.sum())
            }
            "get_admin_aggregated_numbers.php" -> okBoth().put("data", JSONObject(sums(currentSales) as Map<*, *>))
            "save_winning_number.php" -> {
                val date = p["date"].orEmpty()
                winners.removeAll { byAdmin(it.adminId) && it.sessionId == sessionId && it.date == date }
                if (p["action"] == "save") {
                    val number = p["number"].orEmpty()
                    if (number.length != 3 || !number.all(Char::isDigit)) return error("Invalid number")
                    winners.add(Winner(adminId, sessionId, date, number))
                }
                ok()
            }
            "get_winning_numbers.php" -> {
                // With a session and no date, the result asked is today's.
                val date = p["date"] ?: if (p["session_id"] != null) LocalDate.now().toString() else null
                val rows = winners.filter { byAdmin(it.adminId) && bySession(it.sessionId) && (date == null || it.date == date) }
                    .sortedByDescending { it.date }
                fun row(w: Winner) = JSONObject().put("session_id", w.sessionId).put("number", w.number).put("date", w.date)
                    .put("session_name", times.find { it.id == w.sessionId }?.time.orEmpty())
                if (p["session_id"] == null) ok().put("data", JSONArray(rows.map { row(it) }))
                else ok().put("data", rows.firstOrNull()?.let { row(it) } ?: JSONObject())
            }
            "get_break_amounts.php" -> ok().put("data", JSONObject(breakAmounts[adminId to sessionId].orEmpty() as Map<*, *>))
            "save_break_amounts.php" -> {
                val data = JSONObject(p["data"].orEmpty())
                breakAmounts[adminId to sessionId] = objects(data.optJSONArray("numbers")).associate { it.getString("number") to it.getInt("amount") }.toMutableMap()
                ok()
            }
            "get_closed_numbers.php" -> ok().put("data", JSONArray(closed.filter { byAdmin(it.adminId) && bySession(it.sessionId) }
                .map { JSONObject().put("id", it.id).put("number", it.number) }))
            "add_closed_number.php" -> {
                val number = p["number"].orEmpty()
                if (closed.any { it.adminId == adminId && it.sessionId == sessionId && it.number == number }) error("$number is already closed")
                else { closed.add(Closed(nextId++, adminId, sessionId, p["date"].orEmpty(), number)); ok() }
            }
            "delete_closed_number.php" -> { closed.removeAll { it.id == int("id") }; ok() }
            "save_session_totals.php" -> {
                sessionTotals[Triple(adminId, sessionId, LocalDate.now().toString())] = Totals(int("sub_total"), int("commission"), int("after_commission"), int("payout"), int("tut_payout"), int("profit_loss"))
                ok()
            }
            "get_summary_data.php" -> okBoth().put("data", summary(p, adminId, sessionId))
            else -> error("Unknown endpoint $name")
        }
    }

    private fun timeJson(t: Time) = JSONObject().put("id", t.id).put("time", t.time).put("commission", t.commission).put("ratio", t.ratio)
        .put("tut_ratio", t.tutRatio).put("tut_percentage", t.tutPercentage).put("is_active", if (t.isActive) 1 else 0)

    private fun saveTime(add: Boolean, p: Map<String, String>, adminId: Int): JSONObject {
        val ints = listOf("commission", "ratio", "tut_ratio", "is_active").filter { it in p }.associateWith { p[it]!!.toIntOrNull() }
        if (ints.values.any { it == null }) return error("Numbers only")
        val time = if (add) Time(nextId++, adminId, "", 0, 0, 0, 10, true).also { times.add(it) }
        else times.find { it.id == p["id"]?.toIntOrNull() } ?: return error("Time not found")
        p["time"]?.let { if (it.isBlank()) return error("Time is required") else time.time = it }
        ints["commission"]?.let { time.commission = it }
        ints["ratio"]?.let { time.ratio = it }
        ints["tut_ratio"]?.let { time.tutRatio = it }
        ints["is_active"]?.let { time.isActive = it == 1 }
        return ok()
    }

    /** One more than the admin's highest display id: get_next_user_id.php's answer, and the id add_user.php gives. */
    private fun nextDisplayId(adminId: Int) = (agents.filter { adminId <= 0 || it.adminId == adminId }.maxOfOrNull { it.displayId } ?: 0) + 1

    private fun saveAgent(add: Boolean, p: Map<String, String>, adminId: Int): JSONObject {
        val username = p["username"].orEmpty()
        if (username.isBlank()) return error("Username is required")
        if (agents.any { it.username == username && it.id != p["id"]?.toIntOrNull() }) return error("Username already exists")
        val agent = if (add) {
            Agent(nextId++, nextDisplayId(adminId), adminId, username, "", 0, 0, 0, true).also { agents.add(it) }
        } else agents.find { it.id == p["id"]?.toIntOrNull() } ?: return error("User not found")
        agent.username = username
        p["password"]?.takeIf { it.isNotEmpty() }?.let { agent.password = it }
        agent.commission = p["commission"]?.toIntOrNull() ?: agent.commission
        agent.compensation = p["compensation"]?.toIntOrNull() ?: agent.compensation
        agent.tutRatio = p["tut_ratio"]?.toIntOrNull() ?: agent.tutRatio
        agent.isActive = p["is_active"] != "0"
        return ok()
    }

    /** get_summary_data.php: sales of the sessions, date range (and agent unless is_admin) asked. */
    private fun summary(p: Map<String, String>, adminId: Int, sessionId: Int): JSONObject {
        val from = p["start_date"].orEmpty().ifEmpty { "0000" }
        val to = p["end_date"].orEmpty().ifEmpty { "9999" }
        val isAdmin = p["is_admin"] == "1"
        val userId = p["user_id"]?.toIntOrNull() ?: 0
        fun inScope(admin: Int, session: Int) = (adminId <= 0 || admin == adminId) && (sessionId <= 0 || session == sessionId)
        val rows = sales.filter { inScope(it.adminId, it.sessionId) && it.date in from..to && (isAdmin || it.userId == userId) }
        val total = rows.sumOf { it.amount }
        val time = times.find { it.id == sessionId }
        val rate = if (isAdmin) time?.commission ?: 0 else agents.find { it.id == userId }?.commission ?: 0
        val commission = total * rate / 100
        // Each (date, session) pays on its own winning number.
        val dayWinners = winners.filter { inScope(it.adminId, it.sessionId) && it.date in from..to }
        var winningAmount = 0; var winningPayout = 0; var tutAmount = 0; var tutPayout = 0
        for (w in dayWinners) {
            val t = times.find { it.id == w.sessionId }
            val day = rows.filter { it.date == w.date && it.sessionId == w.sessionId }
            val tuts = TutNumberUtils.calculateTutNumbers(w.number)
            val won = day.filter { it.number == w.number }.sumOf { it.amount }
            val tut = day.filter { it.number in tuts }.sumOf { it.amount }
            winningAmount += won; winningPayout += won * (t?.ratio ?: 0)
            tutAmount += tut; tutPayout += tut * (t?.tutRatio ?: 0)
        }
        val newest = dayWinners.maxByOrNull { it.date }
        val net = total - commission
        val netProfitLoss = net - winningPayout - tutPayout
        val breaks = if (isAdmin) sessionTotals.filterKeys { (a, s, day) -> inScope(a, s) && day in from..to }.values else emptyList()
        val breakProfitLoss = breaks.sumOf { it.profitLoss }
        return JSONObject().put("total_sales", total).put("commission", commission).put("commission_rate", rate)
            .put("net_after_commission", net).put("winning_number", newest?.number.orEmpty())
            .put("winning_amount", winningAmount).put("winning_ratio", time?.ratio ?: 0).put("winning_payout", winningPayout)
            .put("tut_amount", tutAmount).put("tut_ratio", time?.tutRatio ?: 0).put("tut_payout", tutPayout)
            .put("net_profit_loss", netProfitLoss)
            .put("break_total", breaks.sumOf { it.subTotal }).put("break_commission", breaks.sumOf { it.commission })
            .put("break_net", breaks.sumOf { it.afterCommission }).put("break_payout", breaks.sumOf { it.payout + it.tutPayout })
            .put("break_profit_loss", breakProfitLoss).put("final_net", netProfitLoss + breakProfitLoss)
            .put("voucher_count", rows.size).put("date", rows.maxOfOrNull { it.date } ?: newest?.date.orEmpty())
    }
}
