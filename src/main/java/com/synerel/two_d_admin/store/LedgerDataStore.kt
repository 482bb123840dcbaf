/*
 * Fetches ledger number data from the backend over HTTP GET and keeps per-number totals in an
 * in-memory map keyed by date, session and admin. fetchAggregatedNumbers reads the admin id from
 * shared preferences and returns a cached map when one exists. Otherwise it asks the server, pads
 * each number to three digits and caches a successful reply. fetchAllUsers and fetchUserNumbers
 * never touch the cache and return empty or partial results on failure. The clear functions drop
 * all entries, or those for one date and session, so that the next aggregated fetch goes back to
 * the server.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import com.synerel.two_d_admin.BACKEND_URL

import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * LedgerDataStore - Centralized cache for all ledger number data.
 */
object LedgerDataStore {
    private val BASE_URL = BACKEND_URL

    // Cache key format: "date_sessionId_adminId" => Map<number, totalAmount>
    private val cache = ConcurrentHashMap<String, Map<String, Int>>()

    /**
     * Get aggregated numbers for a date+session+admin.
     * Returns cached data if available, otherwise fetches and caches.
     */
    suspend fun fetchAggregatedNumbers(context: Context, date: String, sessionId: Int): Map<String, Int> = withContext(Dispatchers.IO) {
        // When no admin id is stored this is 0, so the key ends in "_0" and no admin_id parameter
        // is sent.
        val adminId = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).getInt("admin_id", 0)
        // For example, date "D", session 2 and admin 5 give the key "D_2_5".
        val cacheKey = "${date}_${sessionId}_${adminId}"

        // Return cached if available
        cache[cacheKey]?.let { return@withContext it }

        // A LinkedHashMap keeps the numbers in the order the server's JSON keys are iterated.
        val allMap = LinkedHashMap<String, Int>()

        try {
            // Use server-side aggregation
            val params = mutableListOf<String>()
            if (sessionId > 0) params.add("session_id=$sessionId")
            if (adminId > 0) params.add("admin_id=$adminId")
            if (date.isNotEmpty()) params.add("date=$date")
            // With no positive session or admin id and no date, the URL has no query string at all.
            val queryStr = if (params.isNotEmpty()) "?${params.joinToString("&")}" else ""
            val url = URL("${BASE_URL}get_admin_aggregated_numbers.php$queryStr")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                // A connect or read timeout throws, which lands in the catch and yields an empty
                // map with nothing cached.
                readTimeout = 10000
            }

            if (conn.responseCode == 200) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                    val data = json.getJSONObject("data")
                    val keys = data.keys()
                    while (keys.hasNext()) {
                        val num = keys.next()
                        // If a value is not an integer, getInt throws and the whole call returns
                        // an empty map, even for entries already read.
                        val amount = data.getInt(num)
                        // "7" becomes "007" and "42" becomes "042", while keys of three or more
                        // characters are unchanged; if "7" and "007" both arrive, the later one
                        // overwrites the earlier.
                        allMap[num.padStart(3, '0')] = amount
                    }
                    // Only a successful reply is cached; after a non-200 reply or a non-success
                    // status the next call asks again.
                    cache[cacheKey] = allMap.toMap()
                }
            }
            conn.disconnect()

            // A non-200 reply or a non-success status returns an empty map here.
            return@withContext allMap.toMap()
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext emptyMap()
        }
    }

    /**
     * Runs on the calling thread and blocks for up to both timeouts, unlike the suspend fetch
     * above. Each user becomes an id and username pair, and optString gives an empty string when a
     * username is absent. An exception partway through the array still returns the users added
     * before it.
     */
    internal fun fetchAllUsers(context: Context, date: String, sessionId: Int): List<Pair<Int, String>> {
        val userList = ArrayList<Pair<Int, String>>()
        try {
            val params = mutableListOf<String>()
            if (sessionId > 0) params.add("session_id=$sessionId")
            if (date.isNotEmpty()) params.add("date=$date")
            val queryStr = if (params.isNotEmpty()) "?${params.joinToString("&")}" else ""
            val url = URL("${BASE_URL}get_users.php$queryStr")


            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
            }

            if (conn.responseCode == 200) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                if (json.has("status") && json.getString("status") == "success") {
                    val dataArray = json.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        userList.add(dataArray.getJSONObject(i).let { it.getInt("id") to it.optString("username") })
                    }
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return userList
    }

    /**
     * Sums the amounts per number, so two rows for "12" with 50 and 30 give "12" = 80. Numbers are
     * kept exactly as sent, without the three-digit padding of the aggregated map. Like
     * fetchAllUsers, it blocks the caller and returns whatever was summed before any failure.
     */
    internal fun fetchUserNumbers(context: Context, userId: Int, date: String, sessionId: Int): Map<String, Int> {
        val numbersMap = LinkedHashMap<String, Int>()
        try {
            // user_id is always present, so the optional parameters can be appended with "&".
            var urlStr = "${BASE_URL}get_user_all_numbers.php?user_id=$userId"
            if (sessionId > 0) {
                urlStr += "&session_id=$sessionId"
            }
            if (date.isNotEmpty()) {
                urlStr += "&date=$date"
            }

            val url = URL(urlStr)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
            }

            if (conn.responseCode == 200) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                if (json.has("status") && json.getString("status") == "success") {
                    val dataArray = json.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        val number = item.getString("number")
                        val amount = item.getInt("amount")
                        val current = numbersMap[number] ?: 0
                        numbersMap[number] = current + amount
                    }
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return numbersMap
    }

    /**
     * Clear ALL cached data.
     */
    fun clearCache() {
        // Clearing an entry only forces a new request on the next fetchAggregatedNumbers call; the
        // per-user fetches never read this map.
        cache.clear()
    }

    /**
     * Clear cache for specific date+session.
     */
    fun clearCacheForDate(date: String, sessionId: Int, adminId: Int = 0) {
        // An adminId of 0, the default, removes every admin's entry; the prefix ends in "_", so
        // "D_1_" matches "D_1_5" but not "D_12_5".
        if (adminId > 0) {
            val key = "${date}_${sessionId}_${adminId}"
            cache.remove(key)
        } else {
            // Remove all admin variants for this date+session
            val keysToRemove = cache.keys.filter { it.startsWith("${date}_${sessionId}_") }
            keysToRemove.forEach { cache.remove(it) }
        }
    }

    /**
     * Clear cache for all dates.
     */
    fun clearAllCache() {
        // Same effect as clearCache.
        cache.clear()
    }
}
