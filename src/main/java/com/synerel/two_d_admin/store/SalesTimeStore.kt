package com.synerel.two_d_admin.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.synerel.two_d_admin.BACKEND_URL
import com.synerel.two_d_admin.SalesTime
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * SalesTimeStore: Storage for sales times
 * Reads the time list from AdminPrefs first and falls back to its own store
 */
object SalesTimeStore {
    private const val PREFS_NAME = "sales_time_store"
    private const val KEY_SALES_TIMES = "sales_times"
    
    // Cache for sales times
    private var salesTimesCache: MutableList<SalesTime>? = null

    /**
     * Get all sales times from storage
     * Returns empty list if no sales times are saved
     */
    fun getSalesTimes(context: Context): MutableList<SalesTime> {
        // Return cached data if available
        salesTimesCache?.let { return it }
        
        // Both sources append to this one list; a partly parsed AdminPrefs array that then throws
        // is emptied before the fallback entries are read.
        val timeList = mutableListOf<SalesTime>()
        val adminPrefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val timeListJson = adminPrefs.getString("time_list", null)
        
        // AdminPrefs wins whenever "time_list" is present; the store's own key is read only when
        // it is absent (saveSalesTimes removes it) or fails to parse.
        if (timeListJson != null) {
            try {
                val jsonArray = JSONArray(timeListJson)
                for (j in 0 until jsonArray.length()) {
                    val timeObj = jsonArray.getJSONObject(j)
                    // AdminPrefs uses snake_case keys and names the label "time" and the
                    // multiplier "ratio"; missing tut fields default to 0 and 10.
                    timeList.add(SalesTime(
                        timeObj.getInt("id").toString(),
                        timeObj.getString("time"),
                        timeObj.getDouble("commission"),
                        timeObj.getInt("ratio"),
                        timeObj.optInt("tut_ratio", 0),
                        timeObj.optInt("tut_percentage", 10)
                    ))
                }
                // A successful parse is cached even when the array is empty, so later calls never
                // reach the fallback until clearCache.
                salesTimesCache = timeList
                return timeList
            } catch (e: Exception) {
                e.printStackTrace()
                timeList.clear()
            }
        }
        
        // Fall back to the sales time store
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as "[]", giving an empty list that is still cached.
        val json = prefs.getString(KEY_SALES_TIMES, "[]") ?: "[]"
        try {
            val jsonArray = JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                timeList.add(
                    SalesTime(
                        id = obj.getString("id"),
                        name = obj.getString("name"),
                        commission = obj.getDouble("commission"),
                        multiplier = obj.getInt("multiplier"),
                        tutRatio = obj.optInt("tutRatio", 0),
                        tutPercentage = obj.optInt("tutPercentage", 10)
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // The cached list itself is returned, so callers that mutate it change the cache.
        salesTimesCache = timeList
        return timeList
    }

    /**
     * Fetch sales times from backend and cache them
     */
    fun fetchSalesTimesFromBackend(context: Context, adminId: Int = 0): MutableList<SalesTime> {
        val timeList = mutableListOf<SalesTime>()
        
        try {
            val urlString = if (adminId > 0) {
                "${BACKEND_URL}get_time_settings.php?admin_id=$adminId"
            } else {
                "${BACKEND_URL}get_time_settings.php"
            }
            val url = URL(urlString)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            // Any status other than 200 leaves the list empty and falls through to local storage.
            if (conn.responseCode == 200) {
                val response = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                
                val json = JSONObject(response)
                // The backend rows are cached but never written to preferences, so they are lost
                // once the cache is cleared.
                if (json.getBoolean("success")) {
                    val data = json.getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val timeObj = data.getJSONObject(i)
                        timeList.add(
                            SalesTime(
                                id = timeObj.getInt("id").toString(),
                                name = timeObj.getString("time"),
                                commission = timeObj.getDouble("commission"),
                                multiplier = timeObj.getInt("ratio"),
                                tutRatio = timeObj.optInt("tut_ratio", 0),
                                tutPercentage = timeObj.optInt("tut_percentage", 10)
                            )
                        )
                    }
                    
                    // Update cache
                    salesTimesCache = timeList
                }
            } else {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.e("SalesTimeStore", "Error fetching sales times: ${e.message}", e)
        }
        
        // If backend fetch failed or returned nothing, return current storage
        if (timeList.isEmpty()) {
            return getSalesTimes(context)
        }
        
        return timeList
    }
    
    /**
     * Save sales times to storage
     */
    fun saveSalesTimes(context: Context, salesTimes: List<SalesTime>) {
        // The cache is set to a copy before writing, so it never aliases the caller's list.
        salesTimesCache = salesTimes.toMutableList()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        for (st in salesTimes) {
            val obj = JSONObject()
            obj.put("id", st.id)
            obj.put("name", st.name)
            obj.put("commission", st.commission)
            obj.put("multiplier", st.multiplier)
            obj.put("tutRatio", st.tutRatio)
            obj.put("tutPercentage", st.tutPercentage)
            jsonArray.put(obj)
        }
        // apply() writes asynchronously; the cache already holds the new list.
        prefs.edit().putString(KEY_SALES_TIMES, jsonArray.toString()).apply()
        // AdminPrefs' time list would win over the saved one once the cache clears, so it goes
        context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit().remove("time_list").apply()
    }
    
    /**
     * Add a sales time
     */
    fun addSalesTime(context: Context, salesTime: SalesTime) {
        // The saved list holds the current times and this one; AdminPrefs' list is dropped with
        // the save, so reads keep it after the cache clears.
        val currentList = getSalesTimes(context).toMutableList()
        currentList.add(salesTime)
        saveSalesTimes(context, currentList)
    }

    /**
     * Delete a sales time
     */
    fun deleteSalesTime(context: Context, id: String) {
        // Every entry with a matching id is removed; an unknown id rewrites the list unchanged.
        val currentList = getSalesTimes(context).filter { it.id != id }
        saveSalesTimes(context, currentList)
    }
    
    /**
     * Clear cache
     */
    fun clearCache() {
        salesTimesCache = null
    }
}
