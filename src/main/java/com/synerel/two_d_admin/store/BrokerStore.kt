package com.synerel.two_d_admin.store

import android.content.Context
import com.synerel.two_d_admin.ledger.AppState
import org.json.JSONArray
import org.json.JSONObject

/**
 * The brokers (who take what goes over the break amount) and what each was sent per date and
 * sales time, kept in the "broker_store" preferences through AppState's application context.
 */
object BrokerStore {
    private const val KEY_BROKERS = "brokers"
    private const val KEY_SUBMISSIONS = "submissions"

    /**
     * Null until AppState.appContext is set. Until then every read sees an empty list, because
     * readArray falls back to "[]", and every write is skipped by the safe calls.
     */
    private fun prefs() = AppState.appContext?.getSharedPreferences("broker_store", Context.MODE_PRIVATE)

    private fun readArray(key: String) = JSONArray(prefs()?.getString(key, "[]") ?: "[]")

    fun getBrokers(): List<String> = readArray(KEY_BROKERS).let { a -> (0 until a.length()).map { a.getString(it) } }

    fun addBroker(name: String) {
        // Broker names stay unique: adding a name that is already listed does nothing.
        if (name in getBrokers()) return
        prefs()?.edit()?.putString(KEY_BROKERS, readArray(KEY_BROKERS).put(name).toString())?.apply()
    }

    fun addSubmission(brokerName: String, date: String, time: String, data: List<Pair<String, Int>>) {
        val numbers = JSONObject()
        // A number given more than once within one call is stored once with its amounts summed;
        // optInt gives 0 the first time a number is seen.
        data.forEach { (number, amount) -> numbers.put(number, numbers.optInt(number) + amount) }
        val entry = JSONObject().put("broker", brokerName).put("date", date).put("time", time).put("data", numbers)
        // Submissions are only ever appended, never merged or replaced; totals are built when
        // reading, by sumByNumber.
        prefs()?.edit()?.putString(KEY_SUBMISSIONS, readArray(KEY_SUBMISSIONS).put(entry).toString())?.apply()
    }

    /** (number, amount) sent to the broker for the date and time, in number order. */
    fun getSubmission(brokerName: String, date: String, time: String): List<Pair<String, Int>> =
        submissions().filter { it.getString("broker") == brokerName && it.getString("date") == date }
            .let { sumByNumber(it, time) }.toList().sortedBy { it.first }

    /** number -> amount already sent to brokers for the sales time. */
    fun getSubmittedTotals(time: String): Map<String, Int> = sumByNumber(submissions(), time)

    fun clearAll() {
        // Clears brokers and submissions together, since both live in the same preferences file.
        prefs()?.edit()?.clear()?.apply()
    }

    private fun submissions() = readArray(KEY_SUBMISSIONS).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun sumByNumber(entries: List<JSONObject>, time: String): Map<String, Int> {
        val totals = LinkedHashMap<String, Int>()
        // Entries for other sales times are skipped. Keys keep the order in which they were first
        // seen, and amounts for the same number across entries add up.
        for (entry in entries.filter { it.getString("time") == time }) {
            val data = entry.getJSONObject("data")
            data.keys().forEach { totals[it] = (totals[it] ?: 0) + data.getInt(it) }
        }
        return totals
    }
}
