/*
 * Keeps winning numbers keyed by date and session id in a local SharedPreferences cache, stored as
 * one nested JSON string, and mirrors them to a backend over HTTP. Save and delete change the
 * cache first. They then post form data to the same server script on a background thread and run
 * the caller's callback on the main thread once the request ends, whether it worked or not. Reads
 * make a blocking GET and fall back to the cached value, and they refresh the cache when the
 * server returns a number. Each cache helper reads, changes and rewrites the whole JSON document.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.synerel.two_d_admin.BACKEND_URL
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * A singleton with no mutable fields of its own; all state lives in SharedPreferences, so each
 * call reads it fresh through the given context.
 */
object WinningNumberStore {
    private const val TAG = "WinningNumberStore"
    private const val PREFS_NAME = "winning_numbers_cache"
    private const val KEY_WINNING_NUMBERS = "winning_numbers"
    /**
     * Script names are appended straight onto this value, so the request URLs are only well formed
     * if it ends with a path separator.
     */
    private val BASE_URL = BACKEND_URL

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // Save winning number; onDone runs on the main thread once the server has answered
    fun saveWinningNumber(context: Context, date: String, timeId: String, number: String, onDone: () -> Unit = {}) {
        // Save to local cache first
        saveToLocalCache(context, date, timeId, number)

        // The admin id comes from a separate preferences file; when none is stored it is 0, and 0
        // is sent to the server as is.
        val adminPrefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val adminId = adminPrefs.getInt("admin_id", 0)

        // Save to server in background
        Thread {
            var success = false
            var errorMsg = ""

            try {
                Log.d(TAG, "=== Saving to server: date=$date, session_id=$timeId, number=$number, admin_id=$adminId ===")

                val url = URL("${BASE_URL}save_winning_number.php")
                val conn = url.openConnection() as HttpURLConnection

                conn.apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }

                // The save request carries action=save plus the number; the delete request posts
                // to the same script with action=delete and no number.
                val postData = "date=$date&session_id=$timeId&number=$number&action=save&admin_id=$adminId"

                Log.d(TAG, "POST data: $postData")

                // The body must be written before responseCode is read, because reading the code
                // sends the request and waits for the reply.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                val responseCode = conn.responseCode
                Log.d(TAG, "Response code: $responseCode")

                // Only exactly 200 counts as a reply; a 201, for example, goes to the else branch
                // and becomes "HTTP Error: 201".
                if (responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = reader.readText()
                    reader.close()

                    Log.d(TAG, "Server response: $response")

                    // A body that is not JSON throws here, and the outer catch turns the exception
                    // message into errorMsg.
                    val jsonResponse = JSONObject(response)

                    // Check if response has status field
                    if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                        success = true
                        Log.d(TAG, "✓ Server save successful!")
                    } else {
                        errorMsg = jsonResponse.optString("message", "Unknown error")
                        Log.e(TAG, "✗ Server save failed: $errorMsg")
                    }

                } else {
                    errorMsg = "HTTP Error: $responseCode"
                    Log.e(TAG, "✗ Save failed with code: $responseCode")

                    // The error body is read only for the log, and a failure while reading it is
                    // swallowed so that errorMsg keeps the HTTP code.
                    try {
                        val errorReader = BufferedReader(InputStreamReader(conn.errorStream))
                        val errorResponse = errorReader.readText()
                        errorReader.close()
                        Log.e(TAG, "Error response: $errorResponse")
                    } catch (e: Exception) {
                        // Ignore
                    }
                }

                conn.disconnect()

            } catch (e: Exception) {
                errorMsg = e.message ?: "Network error"
                Log.e(TAG, "✗ Save error: ${e.message}", e)
            }

            // The toast appears only on failure, but onDone runs either way, so a caller cannot
            // tell the outcome from the callback.
            Handler(Looper.getMainLooper()).post {
                if (!success) {
                    Toast.makeText(context, "✗ ဆာဗာတွင် သိမ်းမရပါ: $errorMsg", Toast.LENGTH_LONG).show()
                }
                onDone()
            }
        }.start()
    }

    // Get winning number, falling back to the local cache
    fun getWinningNumber(context: Context, date: String, timeId: String): String {
        // The cache is read before any network work so that every early return and failure path
        // has a value to return.
        val localNumber = getFromLocalCache(context, date, timeId)

        // Try to fetch from server
        try {
            // Convert timeId to an integer session id
            val sessionIdInt = timeId.toIntOrNull() ?: 0

            if (sessionIdInt == 0) {
                Log.w(TAG, "Invalid session_id: $timeId")
                return localNumber
            }

            val urlStr = "${BASE_URL}get_winning_numbers.php?date=$date&session_id=$sessionIdInt"
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "GET"
                // This method does its network I/O on the calling thread, so it must run off the
                // Android main thread.
                connectTimeout = 5000
                readTimeout = 5000
            }

            if (conn.responseCode == 200) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()

                Log.d(TAG, "API Response: $response")

                val json = JSONObject(response)

                // Check status first
                if (json.has("status") && json.getString("status") == "success") {
                    val data = json.optJSONObject("data")

                    // The server value is used only when data is an object that contains a number
                    // field.
                    if (data != null && data.length() > 0 && data.has("number")) {
                        // The cache is overwritten with the server's value under the original
                        // timeId string before that value is returned.
                        val serverNumber = data.getString("number")

                        Log.d(TAG, "Fetched winning number: $serverNumber")

                        // Update cache with server data
                        saveToLocalCache(context, date, timeId, serverNumber)
                        return serverNumber
                    } else {
                        Log.w(TAG, "Empty data object in response")
                    }
                } else {
                    Log.w(TAG, "API returned error status")
                }
            } else {
                Log.e(TAG, "HTTP error: ${conn.responseCode}")
            }
            // Reached on a non-200 reply or a 200 reply without a usable number; the cached value
            // is returned below.
            conn.disconnect()

        } catch (e: Exception) {
            Log.e(TAG, "Get error: ${e.message}", e)
        }

        // Returns "" when neither the server nor the cache has a number.
        return localNumber
    }

    // Delete winning number; onDone runs on the main thread once the server has answered
    fun deleteWinningNumber(context: Context, date: String, timeId: String, onDone: () -> Unit = {}) {
        // Delete from local cache first
        deleteFromLocalCache(context, date, timeId)

        val adminPrefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val adminId = adminPrefs.getInt("admin_id", 0)

        // Delete from server in background
        Thread {
            try {
                val url = URL("${BASE_URL}save_winning_number.php")
                val conn = url.openConnection() as HttpURLConnection

                conn.apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }

                val postData = "date=$date&session_id=$timeId&action=delete&admin_id=$adminId"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                val responseCode = conn.responseCode
                // The reply body is only logged; unlike save, no status check or toast follows, so
                // a failed delete on the server goes unnoticed.
                if (responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    Log.d(TAG, "Delete response: $response")
                } else {
                    Log.e(TAG, "Delete failed with code: $responseCode")
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Delete error: ${e.message}", e)
            }
            // Posted after both success and exceptions, so onDone always runs once.
            Handler(Looper.getMainLooper()).post { onDone() }
        }.start()
    }

    // Save to local cache
    private fun saveToLocalCache(context: Context, date: String, timeId: String, number: String) {
        val prefs = getPrefs(context)
        // The "{}" default gives an empty document on first use. Saving date "d1", session "3" and
        // number "45" then produces {"d1":{"3":"45"}}.
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"

        val allData = JSONObject(jsonString)
        // optJSONObject returns null when the date is missing, so a new inner object is created
        // for a first entry on that date.
        val dateData = allData.optJSONObject(date) ?: JSONObject()
        dateData.put(timeId, number)
        allData.put(date, dateData)

        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit().putString(KEY_WINNING_NUMBERS, allData.toString()).apply()
    }

    // Get from local cache
    private fun getFromLocalCache(context: Context, date: String, timeId: String): String {
        val prefs = getPrefs(context)
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"

        val allData = JSONObject(jsonString)
        val dateData = allData.optJSONObject(date)

        // Returns "" when the date or the session is absent.
        return dateData?.optString(timeId, "") ?: ""
    }

    // Delete from local cache
    private fun deleteFromLocalCache(context: Context, date: String, timeId: String) {
        val prefs = getPrefs(context)
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"

        val allData = JSONObject(jsonString)
        val dateData = allData.optJSONObject(date)

        if (dateData != null) {
            dateData.remove(timeId)
            // Removing the last session also drops the date key, so no date with an empty object
            // is left behind.
            if (dateData.length() == 0) {
                allData.remove(date)
            } else {
                allData.put(date, dateData)
            }
        }

        // The document is written back even when nothing was removed.
        prefs.edit().putString(KEY_WINNING_NUMBERS, allData.toString()).apply()
    }

    // Get all winning numbers
    fun getAllWinningNumbers(context: Context): Map<String, Map<String, String>> {
        val prefs = getPrefs(context)
        val jsonString = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"

        val allData = JSONObject(jsonString)
        val result = mutableMapOf<String, Map<String, String>>()

        for (date in allData.keys()) {
            // getJSONObject throws if a date's value is not an object; the save and delete helpers
            // above only ever store objects there.
            val dateObj = allData.getJSONObject(date)
            val timeMap = mutableMapOf<String, String>()

            for (timeId in dateObj.keys()) {
                timeMap[timeId] = dateObj.getString(timeId)
            }

            result[date] = timeMap
        }

        return result
    }

    // Clear all
    fun clearAll(context: Context) {
        // Clears the whole winning_numbers_cache file, but the admin id in AdminPrefs stays.
        getPrefs(context).edit().clear().apply()
    }
}
