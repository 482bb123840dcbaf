/*
 * Lets an admin list, add and delete winning numbers for each sales session. Winning numbers are
 * fetched from get_winning_numbers.php on a background thread and posted back to the main thread,
 * where they replace the contents of winningNumbers, the same list object the adapter reads.
 * Adding first re-fetches the session list from get_times.php into the "time_list" preference,
 * then shows a session picker and a three-digit entry dialog and passes the number to
 * WinningNumberStore. Deleting goes through a confirmation dialog to the same store. Both store
 * calls reload the list in their callbacks, and every load clears the list before fetching.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.WinningNumberStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * WinningNumberActivity
 *
 * Manage winning numbers for each session
 * Display, add and delete winning numbers
 *
 * Winning numbers are loaded from the server (get_winning_numbers.php)
 * Session names are loaded from the server using get_times.php
 */
class WinningNumberActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var tvEmpty: TextView
    /**
     * Set in onCreate before the first load; loadWinningNumbers calls notifyDataSetChanged on it,
     * so no load may start before onCreate has assigned it.
     */
    private lateinit var adapter: WinningNumberAdapter

    /**
     * Shared with the adapter by reference, because the adapter is built with this exact list.
     * Every change here must be followed by notifyDataSetChanged on the main thread. Only
     * main-thread code modifies it; the background loader fills a separate list and swaps it in
     * through the handler.
     */
    private val winningNumbers = mutableListOf<WinningNumberItem>()

    /**
     * One displayed row. date is expected as yyyy-MM-dd, which the adapter reformats for display.
     * sessionName is only shown, while date together with sessionId is what a delete passes to
     * WinningNumberStore.
     */
    data class WinningNumberItem(
        val sessionId: String,
        val sessionName: String,
        val number: String,
        val date: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_winning_number)

        // Initialize views
        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)
        tvEmpty = findViewById(R.id.tvEmpty)

        // Setup RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The lambda sends a row's delete tap to the confirmation dialog; the adapter never
        // changes the list itself.
        adapter = WinningNumberAdapter(winningNumbers) { item -> showDeleteConfirmation(item) }
        recyclerView.adapter = adapter

        // Click Listeners
        btnBack.setOnClickListener { finish() }
        // The add button does not open the picker directly. It waits for a fresh get_times.php
        // result, so the picker is built from the session list just stored.
        fabAdd.setOnClickListener { refreshTimeSettingsThenShowDialog() }

        // Refresh time settings on startup (in background)
        refreshTimeSettings()

        // Load data from server
        loadWinningNumbers()
    }

    /**
     * onResume also runs right after onCreate on first start, so at launch both requests are
     * issued twice. Each load's post clears the list before adding, so the last result to arrive
     * is the one shown.
     */
    override fun onResume() {
        super.onResume()
        // Refresh time settings, then reload winning numbers
        refreshTimeSettings()
        loadWinningNumbers()
    }

    /**
     * Refresh time settings from PHP server in background
     */
    private fun refreshTimeSettings() {
        // A new executor is made per call. shutdown() at the end still lets the queued task run,
        // then ends the thread, so each executor serves exactly one request.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val adminPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = adminPrefs.getInt("admin_id", 0)
                
                // admin_id defaults to 0 when none is stored. Only a positive id is added as a
                // query parameter; otherwise the request is sent without it.
                val url = if (adminId > 0) {
                    java.net.URL("${BACKEND_URL}get_times.php?admin_id=$adminId")
                } else {
                    java.net.URL("${BACKEND_URL}get_times.php")
                }
                
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                // Connecting and reading are each capped at 5000 ms, so an unreachable server ends
                // in the catch block instead of holding the thread indefinitely.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                
                // A status other than 200, or a body whose status is not "success", leaves the
                // stored time_list unchanged.
                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().readText()
                    // A body that is not a JSON object throws here and is caught below.
                    val json = JSONObject(response)
                    
                    if (json.has("status") && json.getString("status") == "success") {
                        val data = json.getJSONArray("data")
                        
                        // Save times to SharedPreferences
                        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                        // Stores the data array as a string. showAddWinningNumberDialog later
                        // parses it and expects objects with an int "id" and a string "time".
                        // apply() writes to disk later but updates the in-memory preferences at
                        // once, so a read right after sees the new value.
                        prefs.edit().putString("time_list", data.toString()).apply()
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                // Failures are only logged. This refresh is silent, and its callers get no result
                // back.
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * Refresh times first, then show add dialog
     */
    private fun refreshTimeSettingsThenShowDialog() {
        // Each call creates a new single-thread executor, shut down once its request is queued, so
        // repeated taps start independent requests that may finish in any order.
        val executor = Executors.newSingleThreadExecutor()
        // The handler is bound to the main looper, so the result can show dialogs and toasts from
        // the UI thread.
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        
        // Shown at once, before the request starts, so the tap gives visible feedback while the
        // fetch runs.
        Toast.makeText(this, "\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a\u1019\u103b\u102c\u1038 \u101b\u103e\u102c\u1014\u1031\u1015\u102b\u101e\u100a\u103a...", Toast.LENGTH_SHORT).show()
        
        executor.execute {
            // Becomes true only when the reply is 200 with status "success" and the data array was
            // stored. Any exception leaves it false.
            var success = false
            
            try {
                val adminPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = adminPrefs.getInt("admin_id", 0)
                
                val url = if (adminId > 0) {
                    java.net.URL("${BACKEND_URL}get_times.php?admin_id=$adminId")
                } else {
                    java.net.URL("${BACKEND_URL}get_times.php")
                }
                
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                
                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(response)
                    
                    if (json.has("status") && json.getString("status") == "success") {
                        val data = json.getJSONArray("data")
                        
                        // Save times to SharedPreferences
                        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                        prefs.edit().putString("time_list", data.toString()).apply()
                        success = true
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            handler.post {
                // A screen that was left meanwhile shows nothing.
                if (isFinishing || isDestroyed) return@post
                // Show dialog only if the refresh succeeded
                if (success) {
                    // The dialog reads time_list from preferences, which already holds the array
                    // saved by this request.
                    showAddWinningNumberDialog()
                } else {
                    // Reached on timeout, non-200, bad JSON or a non-success status. No dialog
                    // opens, even if an older time_list is still stored.
                    Toast.makeText(this, "\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a\u1019\u103b\u102c\u1038 \u101b\u101a\u1030\u104d\u1019\u101b\u1015\u102b", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Load winning numbers from server
     */
    private fun loadWinningNumbers() {
        // Clear current list first
        winningNumbers.clear()
        // The adapter holds this list, so it is told at once that the rows are gone.
        adapter.notifyDataSetChanged()
        
        // The fetch is asynchronous, so the list stays empty from the clear above until the result
        // is posted. tvEmpty is only updated when that result arrives.
        loadWinningNumbersFromServer()
    }

    /**
     * Load winning numbers from PHP backend
     */
    private fun loadWinningNumbersFromServer() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())

        executor.execute {
            // Filled on the worker thread and only copied into winningNumbers inside handler.post,
            // so the adapter's list is never touched off the main thread.
            val result = mutableListOf<WinningNumberItem>()
            try {
                // Get admin ID from local storage
                val adminPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = adminPrefs.getInt("admin_id", 0)
                
                // Build URL
                val urlString = if (adminId > 0) {
                    "${BACKEND_URL}get_winning_numbers.php?admin_id=$adminId"
                } else {
                    "${BACKEND_URL}get_winning_numbers.php"
                }
                
                val url = java.net.URL(urlString)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(response)

                    if (json.has("status") && json.getString("status") == "success") {
                        // A success reply with no "data" array yields zero rows instead of an
                        // exception.
                        val data = json.optJSONArray("data")
                        if (data != null) {
                            for (i in 0 until data.length()) {
                                val item = data.getJSONObject(i)
                                // A missing "session_id" or "number" throws and ends the loop. The
                                // catch below still lets the rows read before that point be posted
                                // and shown.
                                val sessionId = item.getString("session_id")
                                val sessionName = item.optString("session_name", "")
                                val number = item.getString("number")
                                val itemDate = item.optString("date", "")

                                // Use session_name from API, or build from sessionId as fallback
                                val displayName = if (sessionName.isNotBlank()) {
                                    sessionName
                                } else {
                                    "\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a $sessionId"
                                }

                                result.add(WinningNumberItem(sessionId, displayName, number, itemDate))
                            }
                        }
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Runs even when the request failed, with an empty result, which clears the list and
            // makes tvEmpty visible. It clears again before adding because another load may have
            // posted its rows since this one started.
            handler.post {
                winningNumbers.clear()
                winningNumbers.addAll(result)
                adapter.notifyDataSetChanged()

                // Show/hide empty message
                tvEmpty.visibility = if (winningNumbers.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        executor.shutdown()
    }

    /**
     * Load from local cache
     */
    private fun loadFromLocalCache(date: String) {
        val allWinning = WinningNumberStore.getAllWinningNumbers(this)
        val dateData = allWinning[date] ?: emptyMap()

        for ((sessionId, number) in dateData) {
            // Get session display name
            val sessionName = getSessionNameById(sessionId)
            winningNumbers.add(
                WinningNumberItem(
                    sessionId = sessionId,
                    sessionName = sessionName,
                    number = number,
                    date = date
                )
            )
        }
    }

    /**
     * Get session name by ID from time_list in SharedPreferences (synced from get_times.php)
     */
    private fun getSessionNameById(sessionId: String): String {
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val timeListJson = prefs.getString("time_list", null)
        
        if (timeListJson != null) {
            try {
                val timeList = JSONArray(timeListJson)
                for (i in 0 until timeList.length()) {
                    val obj = timeList.getJSONObject(i)
                    if (obj.getInt("id").toString() == sessionId) {
                        return obj.getString("time")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        return "${sessionId}\u1000\u103c\u102d\u1019\u103a"
    }

    /**
     * Show Add Winning Number Dialog - First select session, then enter number
     * Uses time_list from get_times.php
     */
    private fun showAddWinningNumberDialog() {
        // Get time_list from SharedPreferences (synced from get_times.php)
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val timeListJson = prefs.getString("time_list", null)
        
        // Build session list from time_list or fallback to SalesTimeStore
        val salesTimesList = mutableListOf<Pair<String, String>>() // Pair(id, name)
        
        // Ids are read with getInt and turned into text. A non-numeric id throws, and the entries
        // parsed before it are kept, so the list is non-empty and the fallbacks below are skipped.
        if (timeListJson != null) {
            try {
                val timeList = JSONArray(timeListJson)
                for (i in 0 until timeList.length()) {
                    val obj = timeList.getJSONObject(i)
                    val id = obj.getInt("id").toString()
                    val name = obj.getString("time")
                    salesTimesList.add(Pair(id, name))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Fallback to SalesTimeStore if time_list is empty
        if (salesTimesList.isEmpty()) {
            val storeTimes = SalesTimeStore.getSalesTimes(this)
            for (st in storeTimes) {
                salesTimesList.add(Pair(st.id, st.name))
            }
        }
        
        // If still empty, try to fetch from API
        if (salesTimesList.isEmpty()) {
            Toast.makeText(this, "\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a \u101b\u103e\u102c\u1014\u1031\u1015\u102b\u101e\u100a\u103a...", Toast.LENGTH_SHORT).show()
            // Asynchronous: the callback runs later on the main thread and opens the picker there,
            // while this method returns at once through the return below.
            fetchSalesTimesFromServer { fetchedTimes ->
                if (fetchedTimes.isEmpty()) {
                    Toast.makeText(this, "\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a \u1019\u101b\u103e\u102d\u101e\u1031\u1038\u1015\u102b", Toast.LENGTH_SHORT).show()
                } else {
                    // Show session picker with fetched times
                    showSalesTimePickerDialog(fetchedTimes)
                }
            }
            return
        }
        
        showSalesTimePickerDialog(salesTimesList)
    }
    
    /**
     * Show session picker dialog with given times list
     */
    private fun showSalesTimePickerDialog(salesTimesList: List<Pair<String, String>>) {
        // Labels are kept in the same order as salesTimesList, so the tapped index maps straight
        // back to its (id, name) pair.
        val sessionNames = salesTimesList.map { it.second }.toTypedArray()
        
        AlertDialog.Builder(this)
            .setTitle("\ud83c\udfc6 \u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a \u101b\u103d\u1031\u1038\u1015\u102b")
            .setItems(sessionNames) { _, which ->
                val selectedSession = salesTimesList[which]
                // Passes both the id and the display name, so the entry dialog can title itself
                // and the save can be keyed by id.
                showNumberInputDialog(selectedSession.first, selectedSession.second)
            }
            .setNegativeButton("\u1015\u101a\u103a\u1016\u103b\u1000\u103a", null)
            .show()
    }
    
    /**
     * Fetch sales times from server (get_times.php)
     */
    private fun fetchSalesTimesFromServer(callback: (List<Pair<String, String>>) -> Unit) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())

        executor.execute {
            val result = mutableListOf<Pair<String, String>>()
            try {
                // Get admin ID from local storage
                val adminPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = adminPrefs.getInt("admin_id", 0)
                
                // Build URL - Use get_times.php
                val apiUrl = "${BACKEND_URL}get_times.php"
                // Builds the same URL as the other get_times.php requests, but the result goes to
                // the callback and is not written to time_list.
                val url = if (adminId > 0) {
                    java.net.URL("$apiUrl?admin_id=$adminId")
                } else {
                    java.net.URL(apiUrl)
                }
                
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(response)

                    if (json.has("status") && json.getString("status") == "success") {
                        val data = json.getJSONArray("data")

                        // Convert to list
                        for (i in 0 until data.length()) {
                            val item = data.getJSONObject(i)
                            // Here "id" is read with getString, whereas the preference parsing
                            // uses getInt; org.json returns the text of a numeric value from
                            // getString.
                            val id = item.getString("id")
                            val name = item.getString("time")
                            result.add(Pair(id, name))
                        }
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The callback always runs on the main thread. On any failure it gets an empty list,
            // which the caller treats as having no sessions.
            handler.post {
                callback(result)
            }
        }
        executor.shutdown()
    }

    private fun showNumberInputDialog(sessionId: String, sessionName: String) {
        val input = EditText(this).apply {
            hint = "\u1011\u103d\u1000\u103a\u1002\u100f\u1014\u103a\u1038 ( 000-999 )"
            // The numeric keyboard and the three-character filter limit what can be typed, but the
            // text is still checked again on confirm.
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(3))
            // Padding values are in pixels, not dp, so the visual spacing depends on screen
            // density.
            setPadding(50, 30, 50, 30)
        }

        AlertDialog.Builder(this)
            .setTitle("\ud83c\udfc6 $sessionName \u1011\u103d\u1000\u103a\u1002\u100f\u1014\u103a\u1038")
            .setView(input)
            .setPositiveButton("\u101e\u102d\u1019\u103a\u1038\u1019\u101a\u103a") { _, _ ->
                val number = input.text.toString().trim()
                // Shorter digit strings are left-padded with zeros to three characters: 7 is saved
                // as 007, 42 as 042, and 123 stays 123.
                if (number.length == 3 && number.all { it.isDigit() }) {
                    saveWinningNumber(sessionId, sessionName, number)
                } else if (number.length == 2 && number.all { it.isDigit() }) {
                    // Pad with leading zero
                    saveWinningNumber(sessionId, sessionName, "0$number")
                } else if (number.length == 1 && number.all { it.isDigit() }) {
                    // Pad with two leading zeros
                    saveWinningNumber(sessionId, sessionName, "00$number")
                } else {
                    // Empty or non-digit text lands here. A toast is shown and nothing is saved,
                    // and the dialog closes as for any positive-button tap.
                    Toast.makeText(this, "\u1002\u100f\u1014\u103a\u1038 \u1043 \u101c\u102f\u1036\u1038\u1011\u100a\u1037\u103a\u1015\u102b (000-999)", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("\u1015\u101a\u103a\u1016\u103b\u1000\u103a", null)
            .show()
    }

    private fun saveWinningNumber(sessionId: String, sessionName: String, number: String) {
        // The same "AdminPrefs" file holds admin_id, time_list and selected_date, so the date
        // chosen elsewhere applies here.
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // A stored selected_date takes priority. Only when it is absent or empty is today's date
        // used, in ASCII digits like the server's dates.
        val currentDate = (prefs.getString("selected_date", "") ?: "")
            .ifEmpty { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }

        // Save to local storage and the server; the list is reloaded once the server has it
        WinningNumberStore.saveWinningNumber(this, currentDate, sessionId, number) { loadWinningNumbers() }

        // Shown as soon as the store call returns, independently of the reload callback passed to
        // it.
        Toast.makeText(this, "$sessionName \u1011\u103d\u1000\u103a\u1002\u100f\u1014\u103a\u1038: $number \u101e\u102d\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
    }

    private fun showDeleteConfirmation(item: WinningNumberItem) {
        // The delete passes the row's own date and sessionId rather than its position, so it
        // targets the row named in the dialog even if the list reloads meanwhile.
        AlertDialog.Builder(this)
            .setTitle("\u1016\u103b\u1000\u103a\u1019\u103e\u102c\u101c\u102c\u1038?")
            .setMessage("${item.sessionName} \u1011\u103d\u1000\u103a\u1002\u100f\u1014\u103a\u1038 ${item.number} \u1000\u102d\u102f \u1016\u103b\u1000\u103a\u1019\u103e\u102c\u101c\u102c\u1038?")
            .setPositiveButton("\u1016\u103b\u1000\u103a\u1019\u101a\u103a") { _, _ ->
                // This reload, like the one after saving, reads from the server once the delete
                // has reached it.
                WinningNumberStore.deleteWinningNumber(this, item.date, item.sessionId) { loadWinningNumbers() }
                // Like the save toast, this appears right after the store call returns, not from
                // its callback.
                Toast.makeText(this, "\u1016\u103b\u1000\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("\u1019\u1016\u103b\u1000\u103a\u1018\u1030\u1038", null)
            .show()
    }

    /**
     * Holds no copy of the data: items is the activity's winningNumbers list, so the adapter shows
     * whatever that list held at the last notify.
     */
    inner class WinningNumberAdapter(
        private val items: List<WinningNumberItem>,
        private val onDelete: (WinningNumberItem) -> Unit
    ) : RecyclerView.Adapter<WinningNumberAdapter.ViewHolder>() {

        /**
         * Looks up the row views once per holder, so each bind only sets text and the listener.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvSessionName: TextView = view.findViewById(R.id.tvSessionName)
            val tvNumber: TextView = view.findViewById(R.id.tvNumber)
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val btnDelete: ImageButton = view.findViewById(R.id.btnDelete)
        }

        /**
         * The item layout is inflated with attachToRoot false, because RecyclerView attaches the
         * row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_winning_number, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvSessionName.text = "\ud83c\udfc6 ${item.sessionName}"
            holder.tvNumber.text = item.number
            
            // Format date from yyyy-MM-dd to dd-MM-yyyy
            val formattedDate = try {
                // Both formatters are built on each bind. A yyyy-MM-dd value is shown day-first as
                // dd-MM-yyyy.
                val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                // An empty or unparsable date throws here, and the catch falls back to showing the
                // raw string.
                val date = inputFormat.parse(item.date)
                date?.let { outputFormat.format(it) } ?: item.date
            } catch (e: Exception) {
                item.date
            }
            holder.tvDate.text = formattedDate

            // The listener is reset on every bind because holders are recycled. The captured item
            // is the row bound at this position.
            holder.btnDelete.setOnClickListener {
                onDelete(item)
            }
        }

        /**
         * Reads the live list size, so it stays correct only while every change to winningNumbers
         * is followed by a notify.
         */
        override fun getItemCount() = items.size
    }
}
