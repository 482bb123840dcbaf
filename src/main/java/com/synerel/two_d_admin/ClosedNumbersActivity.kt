/*
 * Lets an admin manage break amounts and closed numbers for the three-digit numbers 000 to 999
 * within one sales session, showing them a hundred at a time under ten range tabs. The session
 * spinner, filled from SalesTimeStore, drives the loading: each selection and each resume starts
 * three background GET requests. Their replies are posted back to the main thread and dropped if
 * the session changed meanwhile. Replies fill a closed set, a per-number break map and a
 * per-number current-amount map, and updateNumbersList rebuilds the visible page from these plus a
 * global fallback amount. Dialog edits change that state locally and then POST it, while opening
 * or closing a number changes the local set only after the server answers.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.synerel.two_d_admin.store.SalesTimeStore

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen state is per session: switching sessions in the spinner clears the three maps and resets
 * the global amount before refetching.
 */
class ClosedNumbersActivity : AppCompatActivity() {

    /**
     * Endpoint names are appended straight onto this prefix, so it has to end where a file name
     * can follow, such as with a slash.
     */
    private val BASE_URL = BACKEND_URL

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var tabContainer: LinearLayout
    private lateinit var btnAddGlobalBreak: TextView
    private lateinit var spinnerSession: Spinner

    /**
     * Read from AdminPrefs in onCreate; 0 is sent as-is in every request when no admin id was
     * stored.
     */
    private var adminId = 0
    /**
     * Sent only when closing a number; falls back to today's yyyy-MM-dd when the preference is
     * empty.
     */
    private var selectedDate = ""
    /**
     * Every request is scoped by this id, and the fetch replies compare against it to drop answers
     * for a session that is no longer selected.
     */
    private var selectedSessionId = 0
    private var selectedSessionName = ""
    /**
     * Index 0 to 9 into tabRanges and tabViews; tab i covers the numbers i*100 to i*100+99.
     */
    private var currentTabIndex = 0

    /**
     * Holds zero-padded three-digit strings such as "007", the same form used as keys in the two
     * maps, so the lookups in updateNumbersList match.
     */
    private val closedNumbersSet = HashSet<String>()
    /**
     * Per-number break limits; a number missing here uses globalBreakAmount instead.
     */
    private val numberBreakAmounts = HashMap<String, Int>()
    /**
     * Amount already placed on each number in the session, from the aggregated endpoint; a missing
     * number counts as 0.
     */
    private val numberCurrentAmounts = HashMap<String, Int>()
    /**
     * Starts at 50000, and that exact value also marks it as not yet taken from the backend, as
     * checked in parseBreakAmounts.
     */
    private var globalBreakAmount = 50000

    private val salesTimesList = ArrayList<SalesTime>()
    /**
     * These lists are refilled together and kept index-aligned: spinner position p maps to
     * sessionIds[p] and sessionNames[p].
     */
    private val sessionNames = ArrayList<String>()
    private val sessionIds = ArrayList<Int>()

    /**
     * Used as labels only; the range a tab shows comes from its index in updateNumbersList, not
     * from parsing these strings.
     */
    private val tabRanges = listOf("000-099", "100-199", "200-299", "300-399",
        "400-499", "500-599", "600-699", "700-799", "800-899", "900-999")
    /**
     * Rebuilt by setupTabs in the same order as tabRanges, so selectTab can restyle tabs by index.
     */
    private val tabViews = ArrayList<TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_closed_numbers)

        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvEmpty = findViewById(R.id.tvEmpty)
        tabContainer = findViewById(R.id.tabContainer)
        btnAddGlobalBreak = findViewById(R.id.btnAddGlobalBreak)
        spinnerSession = findViewById(R.id.spinnerSession)

        // Order matters: the lists must be built before the spinner looks up the saved session in
        // sessionIds, and setupTabs needs currentTabIndex already set.
        loadAdminId()
        loadDateAndSession()
        loadSalesTimes()
        setupSessionSpinner()
        setupTabs()

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        btnAddGlobalBreak.setOnClickListener { showGlobalBreakDialog() }
    }

    /**
     * The same prefs file also holds the saved date and session that loadDateAndSession reads.
     */
    private fun loadAdminId() {
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        adminId = prefs.getInt("admin_id", 0)
    }

    /**
     * Clears before refilling so the three lists cannot grow on repeated calls, such as from each
     * onResume.
     */
    private fun loadSalesTimes() {
        salesTimesList.clear()
        sessionNames.clear()
        sessionIds.clear()
        val times = SalesTimeStore.getSalesTimes(this)
        for (st in times) {
            salesTimesList.add(st)
            sessionNames.add(st.name)
            // An id that is not a whole number becomes 0; "abc" maps to session 0, the same id the
            // Default entry uses.
            sessionIds.add(st.id.toIntOrNull() ?: 0)
        }
        // Guarantees at least one spinner entry, so index 0 is always valid in both lists.
        if (sessionNames.isEmpty()) {
            sessionNames.add("Default")
            sessionIds.add(0)
        }
    }

    /**
     * Spinner positions map straight into sessionIds and sessionNames, so those lists must stay in
     * the same order as the adapter's entries.
     */
    private fun setupSessionSpinner() {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sessionNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerSession.adapter = adapter

        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        val savedSessionId = prefs.getInt("selected_time_id", 0)
        // If the saved id is not among the sessions, the spinner keeps its first position; a saved
        // 7 with sessions [3, 5] leaves session 3 selected.
        val selectedIndex = sessionIds.indexOfFirst { it == savedSessionId }
        if (selectedIndex >= 0) {
            spinnerSession.setSelection(selectedIndex)
        }

        // Android also delivers this callback for the initial selection once the spinner is laid
        // out, so the first per-session load starts here as well as later switches.
        spinnerSession.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                selectedSessionId = sessionIds[position]
                selectedSessionName = sessionNames[position]

                // State is cleared before the three fetches so the new session starts from empty
                // maps; the reset to 50000 lets parseBreakAmounts adopt the new session's stored
                // amount.
                closedNumbersSet.clear()
                numberBreakAmounts.clear()
                numberCurrentAmounts.clear()
                globalBreakAmount = 50000
                loadBreakAmountsFromBackend()
                fetchClosedNumbers()
                fetchCurrentAmounts()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Builds the dialog layout in code; saving applies the entered amount to all thousand numbers.
     */
    private fun showGlobalBreakDialog() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
        }

        val label = TextView(this).apply {
            text = "ဘရိတ်ပမာဏ (000-999 အားလုံးအတွက်)\nရောင်းချိန်: $selectedSessionName"
            textSize = 14f
            setTextColor(android.graphics.Color.parseColor("#757575"))
        }
        layout.addView(label)

        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(globalBreakAmount.toString())
            hint = "ဥပမာ: 65000"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        layout.addView(input)

        val currentLabel = TextView(this).apply {
            text = "\nလက်ရှိ ဘရိတ်ပမာဏ: ${formatNumber(globalBreakAmount)}"
            textSize = 12f
            setTextColor(android.graphics.Color.parseColor("#4CAF50"))
        }
        layout.addView(currentLabel)

        AlertDialog.Builder(this)
            .setTitle("ဘရိတ်ပမာဏ သတ်မှတ်ရန်")
            .setView(layout)
            .setPositiveButton("သိမ်းမည်") { _, _ ->
                val newAmount = input.text.toString().toIntOrNull() ?: globalBreakAmount
                setGlobalBreakAmount(newAmount)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()

        input.requestFocus()
    }

    /**
     * Replaces every per-number override, not just those still at the old global amount:
     * afterwards all 1000 keys from "000" to "999" map to amount.
     */
    private fun setGlobalBreakAmount(amount: Int) {
        globalBreakAmount = amount
        numberBreakAmounts.clear()

        for (i in 0..999) {
            val numStr = i.toString().padStart(3, '0')
            numberBreakAmounts[numStr] = amount
        }

        // Called after the map is filled because saveBreakAmountsToBackend snapshots the map and
        // the global amount at call time.
        saveBreakAmountsToBackend()

        Toast.makeText(this, "ဘရိတ်ပမာဏ ${formatNumber(amount)} ($selectedSessionName) သတ်မှတ်ပြီး", Toast.LENGTH_SHORT).show()

        updateNumbersList()
    }

    /**
     * Each call makes its own single-thread executor and shuts it down right after queuing the
     * task; shutdown still lets the queued request run to completion.
     */
    private fun loadBreakAmountsFromBackend() {
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        // Captured before the worker starts so both the URL and the stale-reply check use the
        // session that was selected at call time.
        val sessionId = selectedSessionId

        executor.execute {
            try {
                val urlStr = "${BASE_URL}get_break_amounts.php?admin_id=$adminId&session_id=$sessionId"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // Non-200 replies and exceptions are only printed, leaving the current maps and
                // list as they are.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // A reply for a session that is no longer selected is dropped
                    handler.post { if (sessionId == selectedSessionId) parseBreakAmounts(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread. Amounts only add or overwrite entries, so numbers absent from the
     * reply keep whatever the map already held.
     */
    private fun parseBreakAmounts(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Only a reply whose status is the string success and that carries a data object is
            // applied; any other parsable reply still redraws the list from the existing state.
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataObj = json.getJSONObject("data")
                val keys = dataObj.keys()
                while (keys.hasNext()) {
                    val number = keys.next()
                    val amount = dataObj.getInt(number)
                    // Keys may arrive unpadded. For data {"5": 65000, "12": 0} with the global
                    // still 50000, "005" maps to 65000 and the global becomes 65000, while "012"
                    // stores 0 and leaves the global alone. Which positive amount is adopted
                    // depends on the order the keys are met.
                    numberBreakAmounts[number.padStart(3, '0')] = amount
                    // While the global amount is still the initial default, take it from the stored amounts
                    if (globalBreakAmount == 50000 && amount > 0) {
                        globalBreakAmount = amount
                    }
                }
            }
            updateNumbersList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the whole map, not only changed numbers, so the server gets every override for the
     * session in one request.
     */
    private fun saveBreakAmountsToBackend() {
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        // The worker reads copies, taken on the main thread, of the session and amounts to save
        val sessionId = selectedSessionId
        val global = globalBreakAmount
        val amounts = HashMap(numberBreakAmounts)
        executor.execute {
            try {
                val url = URL("${BASE_URL}save_break_amounts.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Payload shape: {"global_amount": 65000, "numbers": [{"number": "005", "amount":
                // 65000}, ...]}, which is then URL-encoded into the data form field.
                val jsonData = JSONObject()
                jsonData.put("global_amount", global)
                val numbersArray = JSONArray()
                for ((num, amount) in amounts) {
                    val obj = JSONObject()
                    obj.put("number", num)
                    obj.put("amount", amount)
                    numbersArray.put(obj)
                }
                jsonData.put("numbers", numbersArray)

                val postData = "admin_id=$adminId&session_id=$sessionId&data=${URLEncoder.encode(jsonData.toString(), "UTF-8")}"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()
                // Reading the response code is what sends the request and waits for the server's
                // answer; the value itself is not used.
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * Clears first so a repeated call does not duplicate tabs; the tab at currentTabIndex gets the
     * selected style.
     */
    private fun setupTabs() {
        tabContainer.removeAllViews()
        tabViews.clear()

        for (i in tabRanges.indices) {
            val tab = TextView(this).apply {
                text = tabRanges[i]
                textSize = 14f
                setTextColor(if (i == currentTabIndex) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                typeface = if (i == currentTabIndex) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
                gravity = Gravity.CENTER
                setPadding(32, 16, 32, 16)
                setBackgroundResource(if (i == currentTabIndex) R.drawable.tab_selected else R.drawable.tab_unselected)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = 8 }
            }
            // Captures the loop index, so each tab selects its own range.
            tab.setOnClickListener { selectTab(i) }
            tabViews.add(tab)
            tabContainer.addView(tab)
        }
    }

    /**
     * Restyles only the old and new tabs instead of rebuilding all ten, then redraws the list for
     * the new range.
     */
    private fun selectTab(index: Int) {
        tabViews[currentTabIndex].apply {
            setTextColor(android.graphics.Color.WHITE)
            typeface = android.graphics.Typeface.DEFAULT
            setBackgroundResource(R.drawable.tab_unselected)
        }
        currentTabIndex = index
        tabViews[currentTabIndex].apply {
            setTextColor(android.graphics.Color.BLACK)
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setBackgroundResource(R.drawable.tab_selected)
        }
        updateNumbersList()
    }

    /**
     * Reads the date and the session name and id chosen elsewhere in the app; the spinner can
     * later overwrite the name and id.
     */
    private fun loadDateAndSession() {
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        selectedDate = prefs.getString("selected_date", "") ?: ""
        selectedSessionId = prefs.getInt("selected_time_id", 0)
        selectedSessionName = prefs.getString("selected_time_str", "") ?: ""

        // Formats with Locale.US so the date digits stay ASCII whatever the device locale.
        if (selectedDate.isEmpty()) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = dateFormat.format(Date())
        }
    }

    /**
     * Runs after onCreate too, so the first open starts these fetches here as well as from the
     * spinner callback.
     */
    override fun onResume() {
        super.onResume()
        loadDateAndSession()
        loadSalesTimes()
        // The session is the one the spinner shows, which the user may have picked on this screen
        val position = spinnerSession.selectedItemPosition
        // Guards against a position outside the refreshed lists, such as INVALID_POSITION when
        // nothing is selected.
        if (position in sessionIds.indices) {
            selectedSessionId = sessionIds[position]
            selectedSessionName = sessionNames[position]
        }
        // The maps are not cleared here: the closed set and current amounts are replaced when
        // their replies arrive, while break amounts are merged into the existing map.
        loadBreakAmountsFromBackend()
        fetchClosedNumbers()
        fetchCurrentAmounts()
    }

    /**
     * Same pattern as loadBreakAmountsFromBackend: captured session id, 10 second timeouts, and
     * the reply is applied on the main thread only if the session is unchanged.
     */
    private fun fetchClosedNumbers() {
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sessionId = selectedSessionId

        executor.execute {
            try {
                val urlStr = "${BASE_URL}get_closed_numbers.php?admin_id=$adminId&session_id=$sessionId"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { if (sessionId == selectedSessionId) parseClosedNumbers(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * Fetches the amount already placed on each number for the session, which the list subtracts
     * from the break amount.
     */
    private fun fetchCurrentAmounts() {
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sessionId = selectedSessionId

        executor.execute {
            try {
                val urlStr = "${BASE_URL}get_admin_aggregated_numbers.php?admin_id=$adminId&session_id=$sessionId"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { if (sessionId == selectedSessionId) parseCurrentAmounts(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * Expects a boolean success flag, unlike the status string the other endpoints return.
     */
    private fun parseCurrentAmounts(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Cleared before the flag is checked, so a reply that parses but is not successful
            // leaves every number at 0 current amount.
            numberCurrentAmounts.clear()
            
            if (json.has("success") && json.getBoolean("success") && json.has("data")) {
                val dataObj = json.getJSONObject("data")
                val keys = dataObj.keys()
                while (keys.hasNext()) {
                    val number = keys.next()
                    val amount = dataObj.getInt(number)
                    val paddedNumber = number.padStart(3, '0')
                    numberCurrentAmounts[paddedNumber] = amount
                }
            }
            
            updateNumbersList()
        } catch (e: Exception) {
            e.printStackTrace()
            // Unparsable JSON throws before the clear, so the previous amounts are kept and only
            // the list is redrawn.
            updateNumbersList()
        }
    }

    /**
     * Expects data as an array of objects, each with a number field; a missing field throws part
     * way through, leaving only the entries read so far before the catch redraws the list.
     */
    private fun parseClosedNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // The set is replaced, not merged, so numbers reopened on the server also disappear
            // locally.
            closedNumbersSet.clear()
            
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val number = item.getString("number")
                    closedNumbersSet.add(number.padStart(3, '0'))
                }
            }
            
            updateNumbersList()
        } catch (e: Exception) {
            e.printStackTrace()
            updateNumbersList()
        }
    }

    /**
     * Derives the page from scratch on each call. Tab 3 gives 300 to 399; for "305" with no
     * override, a global of 50000 and 62000 placed, remaining is max(50000 - 62000, 0) = 0.
     */
    private fun updateNumbersList() {
        val startNum = currentTabIndex * 100
        val endNum = startNum + 99

        val numbersList = (startNum..endNum).map { num ->
            val numStr = num.toString().padStart(3, '0')
            val isClosed = closedNumbersSet.contains(numStr)
            val breakAmount = numberBreakAmounts[numStr] ?: globalBreakAmount
            val currentAmount = numberCurrentAmounts[numStr] ?: 0
            val remainingAmount = (breakAmount - currentAmount).coerceAtLeast(0)
            NumberItem(numStr, breakAmount, currentAmount, remainingAmount, isClosed)
        }

        // A new adapter on each redraw binds the callbacks to freshly built items, so the dialogs
        // start from the latest values.
        recyclerView.adapter = NumbersAdapter(numbersList,
            onEdit = { item -> showEditDialog(item) },
            onClose = { item -> toggleCloseNumber(item) }
        )

        // The empty message is always hidden here because every page holds exactly 100 numbers.
        tvEmpty.visibility = android.view.View.GONE
        recyclerView.visibility = android.view.View.VISIBLE
    }

    /**
     * Edits the override for one number; the current and remaining amounts shown are the values
     * from when the row was built.
     */
    private fun showEditDialog(item: NumberItem) {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
        }

        val label = TextView(this).apply {
            text = "ဘရိတ်ပမာဏ (ရောင်းချိန်: $selectedSessionName)"
            textSize = 14f
            setTextColor(android.graphics.Color.parseColor("#757575"))
        }
        layout.addView(label)

        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(item.breakAmount.toString())
            hint = "ဘရိတ် ငွေပမာဏ"
        }
        layout.addView(input)

        val infoLabel = TextView(this).apply {
            text = "\nလက်ရှိတင်ထားသည်: ${formatNumber(item.currentAmount)}\nကျန်ရှိသည်: ${formatNumber(item.remainingAmount)}"
            textSize = 12f
            setTextColor(android.graphics.Color.parseColor("#2196F3"))
        }
        layout.addView(infoLabel)

        AlertDialog.Builder(this)
            .setTitle("${item.number} - ဘရိတ်ပမာဏ ပြင်ဆင်ရန်")
            .setView(layout)
            .setPositiveButton("သိမ်းမည်") { _, _ ->
                val newAmount = input.text.toString().toIntOrNull() ?: item.breakAmount
                // Only this number's entry changes and globalBreakAmount is untouched; empty input
                // keeps the old amount but still triggers a save.
                numberBreakAmounts[item.number] = newAmount
                saveBreakAmountsToBackend()
                updateNumbersList()
                Toast.makeText(this, "${item.number} ဘရိတ် = ${formatNumber(newAmount)} ($selectedSessionName) သိမ်းပြီး", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Chooses open or close from the row's isClosed value at build time; both paths act only after
     * the user confirms.
     */
    private fun toggleCloseNumber(item: NumberItem) {
        if (item.isClosed) {
            AlertDialog.Builder(this)
                .setTitle("ဂဏန်းဖွင့်ရန်")
                .setMessage("${item.number} ကို ပြန်ဖွင့်မည်လား? (ရောင်းချိန်: $selectedSessionName)")
                .setPositiveButton("ဖွင့်မည်") { _, _ ->
                    deleteClosedNumber(item.number)
                }
                .setNegativeButton("မလုပ်တော့ပါ", null)
                .show()
        } else {
            AlertDialog.Builder(this)
                .setTitle("ဂဏန်းပိတ်ရန်")
                    .setMessage("${item.number} ကို ပိတ်မည်လား? (ရောင်းချိန်: $selectedSessionName)\n\nပိတ်လိုက်ပါက Agent/User များ ဤဂဏန်းကို ဤရောင်းချိန်တွင် တင်၍မရတော့ပါ။")
                    .setPositiveButton("ပိတ်မည်") { _, _ ->
                    saveClosedNumber(item.number)
                }
                .setNegativeButton("မလုပ်တော့ပါ", null)
                .show()
        }
    }

    /**
     * Sends the number as held locally, already padded, with the selected date and session; the
     * local set changes only after an HTTP 200 reply whose status is success.
     */
    private fun saveClosedNumber(number: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = java.net.URL("${BASE_URL}add_closed_number.php")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val postData = "number=$number&date=$selectedDate&session_id=$selectedSessionId&admin_id=$adminId"
                val writer = java.io.OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()
                if (conn.responseCode == 200) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = org.json.JSONObject(responseText)
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this@ClosedNumbersActivity, "$number ပိတ်ပြီး ($selectedSessionName)", Toast.LENGTH_SHORT).show()
                                closedNumbersSet.add(number)
                                updateNumbersList()
                            } else {
                                // Shows the server's message field when present, otherwise a fixed
                                // fallback text; the number stays open locally.
                                Toast.makeText(this@ClosedNumbersActivity, if (json.has("message")) json.getString("message") else "ပိတ်၍မရပါ", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Network or I/O failure is reported to the user, while a non-200 reply produces
                // no message.
                handler.post { Toast.makeText(this@ClosedNumbersActivity, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * The delete endpoint takes the server row id, not the number, so the closed list is fetched
     * again first to find the id of the row whose padded number matches.
     */
    private fun deleteClosedNumber(number: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val getUrl = java.net.URL("${BASE_URL}get_closed_numbers.php?admin_id=$adminId&session_id=$selectedSessionId")
                val getConn = getUrl.openConnection() as java.net.HttpURLConnection
                getConn.requestMethod = "GET"
                if (getConn.responseCode == 200) {
                    val responseText = getConn.inputStream.bufferedReader().use { it.readText() }
                    val json = org.json.JSONObject(responseText)
                    if (json.has("status") && json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        var foundId = -1
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            // The first matching row wins, and its id must be positive to go on.
                            if (item.getString("number").padStart(3, '0') == number) {
                                foundId = item.getInt("id")
                                break
                            }
                        }
                        // If no row matches, nothing is deleted and no message is shown, so the
                        // number stays closed locally.
                        if (foundId > 0) {
                            val deleteUrl = java.net.URL("${BASE_URL}delete_closed_number.php")
                            val deleteConn = deleteUrl.openConnection() as java.net.HttpURLConnection
                            deleteConn.requestMethod = "POST"
                            deleteConn.doOutput = true
                            deleteConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                            val postData = "id=$foundId"
                            val writer = java.io.OutputStreamWriter(deleteConn.outputStream)
                            writer.write(postData)
                            writer.flush()
                            writer.close()
                            // Only the HTTP status is checked; the body of the delete reply is not
                            // read.
                            if (deleteConn.responseCode == 200) {
                                handler.post {
                                    Toast.makeText(this@ClosedNumbersActivity, "$number ဖွင့်ပြီး ($selectedSessionName)", Toast.LENGTH_SHORT).show()
                                    closedNumbersSet.remove(number)
                                    updateNumbersList()
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this@ClosedNumbersActivity, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Groups digits with US separators, so 65000 becomes 65,000.
     */
    private fun formatNumber(num: Int): String = java.text.NumberFormat.getNumberInstance(java.util.Locale.US).format(num)

    /**
     * Inner class so rows can use the activity's formatNumber; it is rebuilt with a fresh 100-item
     * list on each redraw.
     */
    inner class NumbersAdapter(
        private val numbers: List<NumberItem>,
        private val onEdit: (NumberItem) -> Unit,
        private val onClose: (NumberItem) -> Unit
    ) : RecyclerView.Adapter<NumbersAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_closed_number, parent, false)
            return ViewHolder(view)
        }

        // Listeners are set again on each bind because a recycled holder would otherwise keep the
        // previous row's item.
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = numbers[position]
            holder.tvNumber.text = item.number
            holder.tvBreakAmount.text = formatNumber(item.breakAmount)
            holder.tvCurrentAmount.text = formatNumber(item.currentAmount)
            
            // The button offers the opposite of the status: a closed row shows Open, a running row
            // shows Close.
            if (item.isClosed) {
                holder.tvStatus.text = "closed"
                holder.tvStatus.setTextColor(android.graphics.Color.parseColor("#F44336"))
                holder.btnClose.text = "Open"
                holder.btnClose.setBackgroundResource(R.drawable.btn_blue_rounded)
            } else {
                holder.tvStatus.text = "running"
                holder.tvStatus.setTextColor(android.graphics.Color.parseColor("#4CAF50"))
                holder.btnClose.text = "Close"
                holder.btnClose.setBackgroundResource(R.drawable.btn_red_rounded)
            }
            
            holder.btnEdit.setOnClickListener { onEdit(item) }
            holder.btnClose.setOnClickListener { onClose(item) }
        }

        override fun getItemCount() = numbers.size

        // Looks up the six row views once per inflated row so binding does not search the layout
        // each time.
        inner class ViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
            val tvNumber: TextView = view.findViewById(R.id.tvNumber)
            val tvBreakAmount: TextView = view.findViewById(R.id.tvBreakAmount)
            val tvCurrentAmount: TextView = view.findViewById(R.id.tvCurrentAmount)
            val tvStatus: TextView = view.findViewById(R.id.tvStatus)
            val btnEdit: TextView = view.findViewById(R.id.btnEdit)
            val btnClose: TextView = view.findViewById(R.id.btnClose)
        }
    }
}
