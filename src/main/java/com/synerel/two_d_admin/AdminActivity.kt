/*
 * Runs the admin dashboard screen. It shows total sales, commission and net amount for one chosen
 * sales time and date, and lets the admin change the time or date, open other screens, reset
 * server data and send a message to all users. Each network call gets its own single-thread
 * executor, uses HttpURLConnection, and posts the response body back to the main looper, where
 * JSON parsing and view updates happen. The chosen time id and date are kept in fields and in the
 * "AdminPrefs" preferences, and every summary fetch reads them. Two main-looper loops run until
 * onDestroy: a summary refresh every 10 seconds and an account status check every 15 seconds that
 * can force a logout.
 */
package com.synerel.two_d_admin

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.WinningNumberStore

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Owns all dashboard state itself. Worker threads only fetch text, and every field and view change
 * happens in callbacks posted to the main looper, except that fetchDashboardData reads
 * selectedTimeId and selectedDate on its worker.
 */
class AdminActivity : AppCompatActivity() {

    // --- UI Components ---
    private lateinit var tvDate: TextView
    /**
     * Fed only by updateUI from the "total_sales" field, formatted with grouping separators.
     */
    private lateinit var tvTotalSales: TextView 
    private lateinit var tvCommission: TextView
    /**
     * Shows the commission rate from the server as a whole-number percent, for example "(15%)"
     * when commission_rate is 15.
     */
    private lateinit var tvCommissionLabel: TextView
    private lateinit var tvNetAmt: TextView 
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView
    
    private lateinit var layoutTimeSelect: LinearLayout
    private lateinit var tvSelectedTime: TextView
    private lateinit var tvTimeStatus: TextView 
    /**
     * Tapping it opens a date picker capped at the current day.
     */
    private lateinit var btnDatePicker: android.widget.ImageView

    // --- Logic Variables ---
    private val API_URL = "${BACKEND_URL}admin_dashboard.php"
    /**
     * Returns the list of sales times, narrowed by admin_id when one is stored.
     */
    private val TIME_API_URL = "${BACKEND_URL}get_times.php"
    private val SCHEMA_URL = "${BACKEND_URL}update_schema.php"
    /**
     * Summary endpoint that fetchDashboardData queries with admin, session and date parameters.
     */
    private val SUMMARY_API_URL = "${BACKEND_URL}get_admin_summary.php"
    private val RESET_LIST_API_URL = "${BACKEND_URL}reset_list_data.php"
    /**
     * Used only through showConfirmationDialog and performResetAction, which POST admin_id to it.
     */
    private val RESET_ALL_API_URL = "${BACKEND_URL}reset_all_data.php"
    // Message API URL
    private val SEND_MESSAGE_API_URL = "${BACKEND_URL}send_admin_message.php"
    
    // Admin Status Check URL
    private val CHECK_ADMIN_STATUS_URL = "${BACKEND_URL}check_admin_status.php"
    /**
     * Both are created in startAdminStatusCheck and set back to null in stopAdminStatusCheck, so a
     * null handler means the status loop has stopped.
     */
    private var statusCheckHandler: Handler? = null
    private var statusCheckRunnable: Runnable? = null
    /**
     * Drives the 10-second summary refresh. onDestroy clears every callback on it.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    
    /**
     * Replaced in full each time parseTimeSettings gets a "success" reply. Its ids become the
     * PopupMenu item ids in showTimeSelectionMenu.
     */
    private val timeList = ArrayList<TimeSetting>()
    /**
     * -1 means no time is chosen. In that case the summary request leaves out session_id.
     */
    private var selectedTimeId: Int = -1 

    /**
     * Held in yyyy-MM-dd form because it is sent as the "date" query parameter.
     */
    private var selectedDate: String = "" 
    /**
     * The same day as selectedDate, kept as a Date so the picker and the dd.MM.yyyy header can use
     * it.
     */
    private var userSelectedDate: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The schema call is only fired here. Its result is ignored and nothing waits for it.
        setContentView(R.layout.activity_admin)

        // DB Schema Update ကို စတင်ခေါ်ဆိုခြင်း
        updateDbSchema()

        // UI Initializing
        tvDate = findViewById(R.id.tvDate)
        tvTotalSales = findViewById(R.id.tvTotalSales)
        tvCommission = findViewById(R.id.tvCommission)
        tvCommissionLabel = findViewById(R.id.tvCommissionLabel)
        tvNetAmt = findViewById(R.id.tvNetAmt)
        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        
        layoutTimeSelect = findViewById(R.id.layoutTimeSelect)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        tvTimeStatus = findViewById(R.id.tvTimeStatus)
        btnDatePicker = findViewById(R.id.btnDatePicker)

        // Default Date သတ်မှတ်ခြင်း (Today)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Each launch starts at today. The "selected_date" value saved by the picker is not read
        // back anywhere here.
        userSelectedDate = Date()
        selectedDate = sdf.format(userSelectedDate!!)

        navView.setItemIconTintList(null)

        // --- Setup Nav Header ---
        val headerView: View = navView.getHeaderView(0)
        val tvNavUsername: TextView = headerView.findViewById(R.id.tvNavUsername)
        
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // Falls back to "admin" when no username has been stored.
        val adminUsername = prefs.getString("username", "admin") ?: "admin"
        tvNavUsername.text = "User: $adminUsername"

        // Set Logout Color to RED
        val logoutItem = navView.menu.findItem(R.id.nav_logout)
        val s = SpannableString(logoutItem.title)
        // The span covers the whole title from 0 to its length, so the entire logout label is
        // drawn red.
        s.setSpan(ForegroundColorSpan(Color.RED), 0, s.length, 0)
        logoutItem.title = s

        // --- Click Listeners ---
        val btnOptions = findViewById<ImageView>(R.id.btnOptions)
        val btnSend = findViewById<ImageView>(R.id.btnSend) // Send Button

        // The drawer opens from the END edge, so opening, closing and checking must all use
        // GravityCompat.END.
        btnOptions.setOnClickListener {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END)
            } else {
                drawerLayout.openDrawer(GravityCompat.END)
            }
        }

        // Send Button Click Listener
        btnSend.setOnClickListener {
            showSendMessageDialog()
        }

        // Grid Buttons
        val btnManageUser = findViewById<LinearLayout>(R.id.btnManageUser)
        btnManageUser.setOnClickListener {
            val intent = Intent(this, UserListActivity::class.java)
            startActivity(intent)
        }

        val btnLedger = findViewById<LinearLayout>(R.id.btnLedger)
        // Ledger, overview, account, summary and my-account screens all get the application
        // context set on AppState before they start. Management screens opened from the drawer do
        // not.
        btnLedger.setOnClickListener {
            AppState.setAppContext(applicationContext)
            val intent = Intent(this, LedgerActivity::class.java)
            startActivity(intent)
        }

        val btnBreak = findViewById<LinearLayout>(R.id.btnBreak)
        btnBreak.setOnClickListener {
            AppState.setAppContext(applicationContext)
            val intent = Intent(this, OverviewActivity::class.java)
            startActivity(intent)
        }

        val btnAccount = findViewById<LinearLayout>(R.id.btnAccount)
        btnAccount.setOnClickListener {
            AppState.setAppContext(applicationContext)
            val intent = Intent(this, AccountActivity::class.java)
            startActivity(intent)
        }

        val btnSummary = findViewById<LinearLayout>(R.id.btnSummary)
        btnSummary.setOnClickListener {
            AppState.setAppContext(applicationContext)
            val intent = Intent(this, SummaryActivity::class.java)
            startActivity(intent)
        }

        val btnMyAccount = findViewById<LinearLayout>(R.id.btnMyAccount)
        btnMyAccount.setOnClickListener {
            AppState.setAppContext(applicationContext)
            val intent = Intent(this, MyAccountActivity::class.java)
            startActivity(intent)
        }

        // The popup only lists entries once fetchTimeSettings has filled timeList. Until then it
        // shows "No times found".
        layoutTimeSelect.setOnClickListener { showTimeSelectionMenu() }
        btnDatePicker.setOnClickListener { showDatePicker() }

        navView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_account -> startActivity(Intent(this, ProfileActivity::class.java))
                R.id.nav_time -> startActivity(Intent(this, TimeSettingActivity::class.java))
                R.id.nav_closed_numbers -> startActivity(Intent(this, ClosedNumbersActivity::class.java))
                R.id.nav_winning_numbers -> startActivity(Intent(this, WinningNumberActivity::class.java))
                R.id.nav_reset_data -> showResetDataPopup()
                
                // Only closes this screen. Unlike forceLogout and a successful reset, it clears no
                // caches and does not start LoginActivity.
                R.id.nav_logout -> { finish() }
            }
            drawerLayout.closeDrawer(GravityCompat.END)
            true
        }

        // Initial Load & Auto Refresh
        updateCurrentDate()
        // fetchTimeSettings returns at once. Its parse is posted later, so loadSavedTime always
        // runs first and restores selectedTimeId from preferences before parseTimeSettings checks
        // whether that id is still active.
        fetchTimeSettings() 
        loadSavedTime()
        // Runs with the saved time id and today's date, before the time list arrives.
        fetchDashboardData()

        // Refresh every 10 seconds, until the screen is destroyed
        val runnable = object : Runnable {
            // Re-posts itself after each fetch, so calls happen every 10 seconds until onDestroy
            // removes the pending callback.
            override fun run() {
                fetchDashboardData()
                refreshHandler.postDelayed(this, 10000)
            }
        }
        // Posting with no delay makes the first run happen on the next pass of the main looper.
        refreshHandler.post(runnable)
        
        // Start admin status check (silent)
        startAdminStatusCheck()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending runnable and message on this handler, which ends the
        // refresh loop.
        refreshHandler.removeCallbacksAndMessages(null)
        stopAdminStatusCheck()
    }
    
    // Admin status check - silent check every 15 seconds
    private fun startAdminStatusCheck() {
        // A new handler and runnable are created on each call, and stopAdminStatusCheck removes
        // only the current pair.
        statusCheckHandler = Handler(Looper.getMainLooper())
        statusCheckRunnable = object : Runnable {
            override fun run() {
                checkAdminStatus()
                // Uses the nullable field, so once stopAdminStatusCheck has set it to null a
                // running check does not schedule another one.
                statusCheckHandler?.postDelayed(this, 15000) // 15 seconds
            }
        }
        // First check after 5 seconds
        statusCheckHandler?.postDelayed(statusCheckRunnable!!, 5000)
    }
    
    private fun stopAdminStatusCheck() {
        // Removes the pending check before dropping the references. A check already running on a
        // worker can still post its result afterwards.
        statusCheckRunnable?.let { statusCheckHandler?.removeCallbacks(it) }
        statusCheckHandler = null
        statusCheckRunnable = null
    }
    
    // Silent admin status check - no UI feedback unless issue found
    private fun checkAdminStatus() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                // 0 is the default when no admin id is stored, and in that case no request is
                // made.
                val adminId = prefs.getInt("admin_id", 0)
                
                if (adminId <= 0) return@execute
                
                val url = URL("$CHECK_ADMIN_STATUS_URL?admin_id=$adminId")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                
                // Non-200 replies are dropped without logging. Only network or parse exceptions
                // reach the log.
                if (connection.responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    connection.disconnect()
                    
                    // The response is handled on the main thread because it may show a dialog.
                    handler.post {
                        handleAdminStatusResponse(response)
                    }
                }
            } catch (e: Exception) {
                // Silent - don't show error to user for background check
                Log.e("AdminActivity", "Admin status check error: ${e.message}")
            }
        }
    }
    
    // Handle admin status response
    private fun handleAdminStatusResponse(response: String) {
        try {
            val json = JSONObject(response)
            // Replies without status "success" are ignored. Missing "exists" or "is_active" flags
            // default to true, so they never trigger a logout.
            if (json.has("status") && json.getString("status") == "success") {
                val exists = json.optBoolean("exists", true)
                val isActive = json.optBoolean("is_active", true)
                
                // If admin is deleted
                if (!exists) {
                    forceLogout("သင့်အကောင့်ကို ဖျက်လိုက်ပါပြီ။ ကျေးဇူးပြု၍ Owner ကို ဆက်သွယ်ပါ။")
                    return
                }
                
                // If admin is deactivated
                if (!isActive) {
                    forceLogout("သင့်အကောင့်ကို ပိတ်ထားပါသည်။ ကျေးဇူးပြု၍ Owner ကို ဆက်သွယ်ပါ။")
                    return
                }
            }
        } catch (e: Exception) {
            Log.e("AdminActivity", "Parse admin status error: ${e.message}")
        }
    }
    
    // Force logout function
    private fun forceLogout(message: String) {
        // Stopping the loop first keeps later checks from stacking more logout dialogs. Clearing
        // caches also removes the stored admin_id.
        stopAdminStatusCheck()
        clearLocalCaches()
        
        // The dialog cannot be cancelled, so OK is the only way out. It clears the task and opens
        // LoginActivity.
        AlertDialog.Builder(this)
            .setTitle("⚠️ အကောင့်အခြေအနေ")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                val intent = Intent(this, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Reloads times and totals each time the screen returns, so changes made on screens opened
        // from here show up.
        fetchTimeSettings() 
        fetchDashboardData() // Resume မှာ ပြန်စစ်
    }

    // --- DB Schema Update ---
    private fun updateDbSchema() {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val url = URL(SCHEMA_URL)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                // Reading responseCode is what sends the GET. The body is never read and any
                // failure is only printed.
                connection.responseCode
                // ပြီးရင် silent ပဲ
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun updateCurrentDate() {
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        // Falls back to the current date if no date has been picked, using the dd.MM.yyyy display
        // form rather than the yyyy-MM-dd query form.
        val dateStr = if (userSelectedDate != null) sdf.format(userSelectedDate!!) else sdf.format(Date())
        tvDate.text = dateStr
    }

    private fun fetchTimeSettings() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Include admin_id to get admin-specific times
                val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = prefs.getInt("admin_id", 0)
                // admin_id is added only when a positive id is stored. Otherwise the list is
                // requested with no parameters.
                val url = if (adminId > 0) {
                    URL("$TIME_API_URL?admin_id=$adminId")
                } else {
                    URL(TIME_API_URL)
                }
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000

                if (connection.responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    // Parsing is posted to the main thread because it updates views and may start
                    // another fetch.
                    handler.post { parseTimeSettings(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun parseTimeSettings(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                // A "success" reply without a "data" array throws. The catch below then leaves the
                // earlier timeList in place.
                val dataArray = json.getJSONArray("data")
                timeList.clear()
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    // A time counts as active only when "is_active" is present and equals 1. Any
                    // other value or a missing key means inactive.
                    val isActive = obj.has("is_active") && obj.getInt("is_active") == 1
                    
                    // tut_ratio ပါ ထည့်ယူရန်
                    val tutRatio = if (obj.has("tut_ratio")) obj.getInt("tut_ratio") else 0
                    
                    timeList.add(
                        TimeSetting(
                            id = obj.getInt("id"),
                            time = obj.getString("time"),
                            commission = obj.getInt("commission"),
                            ratio = obj.getInt("ratio"),
                            tutRatio = tutRatio,
                            isActive = isActive
                        )
                    )
                }

                // Time data ကို SharedPreferences မှာ သိမ်းဆည်းခြင်း
                val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                // Stores the raw array exactly as the server returned it, not the parsed list.
                prefs.edit().putString("time_list", dataArray.toString()).apply()
                // Drop the shared store's cached times
                SalesTimeStore.clearCache()

                // Selected ID ရှိပြီး Active ဖြစ်ရင် Status ပဲ ပြန်Refresh
                val currentSelected = timeList.find { it.id == selectedTimeId }
                // Example: saved id 3 that is still active keeps id 3 and only refreshes the
                // status text. If id 3 is now inactive and id 5 is the first active entry, the
                // selection moves to 5, is saved, and the totals are fetched again.
                if (currentSelected != null && currentSelected.isActive) {
                    updateStatusDisplay(selectedTimeId)
                } else {
                    // စာရင်းထဲမှာ Active ဖြစ်တာ ရှာ
                    val active = timeList.find { it.isActive }
                    // find returns the first active entry in server order, so when several are
                    // open the earliest listed one wins.
                    if (active != null) {
                        selectedTimeId = active.id
                        val timeStr = active.time
                        updateSelectedTimeUI(timeStr)
                        updateStatusDisplay(selectedTimeId)
                        saveSelectedTime(selectedTimeId, timeStr)
                        fetchDashboardData() // Time ပြောင်းရင် Data ပြန်ယူ
                    } else {
                        // Active မရှိရင် None Active ပြ
                        if (selectedTimeId != -1) updateStatusDisplay(selectedTimeId)
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    // --- Date Picker Logic ---
    private fun showDatePicker() {
        val calendar = Calendar.getInstance()
        // The picker opens on the last chosen day, not on today.
        if (userSelectedDate != null) calendar.time = userSelectedDate!!

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
            this,
            { _, selectedYear, selectedMonth, selectedDay ->
                val sdfDb = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val newCal = Calendar.getInstance()
                // DatePicker months are 0-based like Calendar's, so they pass through unchanged.
                // Only the day part is used, because the formatter drops the time of day.
                newCal.set(selectedYear, selectedMonth, selectedDay)
                
                userSelectedDate = newCal.time
                selectedDate = sdfDb.format(userSelectedDate!!)
                
                updateCurrentDate()
                
                 // Date ပြောင်းရင် SharedPreferences ထဲကိုပါ သိမ်းထားမယ်
                 val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                 // Written for other readers of "AdminPrefs". This screen itself resets to today
                 // on each onCreate.
                 prefs.edit().putString("selected_date", selectedDate).apply()

                fetchDashboardData()
                Toast.makeText(this, "ရက်စွဲ: ${formatDisplayDate(selectedDate)}", Toast.LENGTH_SHORT).show()
            },
            year, month, day
        )
        // Caps the picker at the present moment, so future days cannot be chosen.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.show()
    }
    
    private fun formatDisplayDate(dbDate: String): String {
        return try {
            val inFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val d = inFormat.parse(dbDate)
            // Turns yyyy-MM-dd into dd.MM.yyyy. Text that cannot be parsed comes back unchanged
            // instead of failing.
            if (d != null) outFormat.format(d) else dbDate
        } catch (e: Exception) { dbDate }
    }

    // --- Time Selection Logic ---
    private fun showTimeSelectionMenu() {
        // The anchor is created before the empty check, but the popup is shown only when there are
        // entries.
        val popup = PopupMenu(this, layoutTimeSelect)
        if (timeList.isEmpty()) {
            Toast.makeText(this, "No times found", Toast.LENGTH_SHORT).show()
            return
        }
        // Each item id is the time's server id and the title is its time text, so the click
        // handler gets both back from the menu item.
        for (setting in timeList) popup.menu.add(0, setting.id, 0, setting.time)

        popup.setOnMenuItemClickListener { menuItem ->
            val timeStr = menuItem.title.toString()
            // The selection can be any listed time, including an inactive one. The status line
            // then shows it as closed.
            selectedTimeId = menuItem.itemId
            
            updateSelectedTimeUI(timeStr)
            updateStatusDisplay(selectedTimeId)
            
            saveSelectedTime(selectedTimeId, timeStr)
            fetchDashboardData() // Time ပြောင်းရင် Data Refresh
            true
        }
        popup.show()
    }

    // --- Status Logic ---
    private fun updateStatusDisplay(timeId: Int) {
        // Looks the id up in the current timeList. An id that is missing, for example from an old
        // saved selection, clears the status text.
        val setting = timeList.find { it.id == timeId }

        if (setting != null) {
            if (setting.isActive) {
                tvTimeStatus.text = "ရောင်းချိန် ဖွင့်ထားပါသည်"
                tvTimeStatus.setTextColor(Color.parseColor("#4CAF50")) // Green
            } else {
                tvTimeStatus.text = "ရောင်းချိန် ပိတ်ထားပါသည်"
                tvTimeStatus.setTextColor(Color.RED)
            }
        } else {
            tvTimeStatus.text = ""
        }
    }

    private fun saveSelectedTime(id: Int, time: String) {
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // Id and display text are saved together so loadSavedTime can restore the label before any
        // network reply arrives.
        prefs.edit().putInt("selected_time_id", id).putString("selected_time_str", time).apply()
    }

    private fun loadSavedTime() {
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val savedTime = prefs.getString("selected_time_str", "")
        // -1 is restored when nothing was saved, which matches the "no time chosen" value of
        // selectedTimeId.
        selectedTimeId = prefs.getInt("selected_time_id", -1)
        
        // With no saved text the label shows a placeholder, even if a saved id exists.
        if (!savedTime.isNullOrEmpty()) {
            updateSelectedTimeUI(savedTime)
        } else {
            tvSelectedTime.text = "(Select Time)"
        }
    }

    private fun updateSelectedTimeUI(time: String) {
        tvSelectedTime.text = "($time)"
    }

    // --- Dashboard Data Fetching ---
    private fun fetchDashboardData() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = prefs.getInt("admin_id", 0)
                
                var urlString = SUMMARY_API_URL
                val params = ArrayList<String>()
                // admin_id and session_id are added only when set. date and the _ts timestamp are
                // always added, so the query string is never empty.
                if (adminId > 0) params.add("admin_id=$adminId")
                if (selectedTimeId != -1) params.add("session_id=$selectedTimeId")
                params.add("date=$selectedDate")
                // A new millisecond value on every call makes each URL different, so no cached
                // reply can be reused.
                params.add("_ts=" + System.currentTimeMillis())
                
                if (params.isNotEmpty()) {
                    // Example: admin 7 with session 3 gives
                    // "?admin_id=7&session_id=3&date=<yyyy-MM-dd>&_ts=<millis>".
                    urlString += "?" + params.joinToString("&")
                }

                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000

                if (connection.responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    // Replies that are not 200 and network errors leave the last shown totals in
                    // place.
                    handler.post { updateUI(response) }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    private fun updateUI(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val data = json.getJSONObject("data")

                // All four values are read as ints. A missing key throws before any view changes,
                // so the totals are updated all together or not at all.
                val totalSales = data.getInt("total_sales")
                val commRate = data.getInt("commission_rate")
                val commAmount = data.getInt("commission_amount")
                val netAmount = data.getInt("net_amount")

                // "#,###" adds grouping separators, so 1234567 becomes "1,234,567".
                val format = DecimalFormat("#,###")
                tvTotalSales.text = "${format.format(totalSales)} ကျပ်"
                tvCommissionLabel.text = "ကော်မရှင် ($commRate%)"
                tvCommission.text = "${format.format(commAmount)} ကျပ်"
                tvNetAmt.text = "${format.format(netAmount)} ကျပ်"
            }
        } catch (e: Exception) { e.printStackTrace() }
    }
    // --- Reset Data Logic ---

    private fun showResetDataPopup() {
        // Inflated with a null parent because the AlertDialog supplies the container.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_reset_data, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        val btnClearList = dialogView.findViewById<Button>(R.id.btnClearList)
        val btnResetAll = dialogView.findViewById<Button>(R.id.btnResetAll)

        btnClearList.setOnClickListener {
            // The choice dialog is closed before the confirmation opens, so only one dialog is on
            // screen at a time.
            dialog.dismiss()
            showConfirmationDialog(
                "စာရင်း သီးသန့်ရှင်းရန်",
                "Admin App နှင့် User App ရှိ စာရင်းများအားလုံးကို ဖျက်ပစ်မှာ သေချာပါသလား?",
                RESET_LIST_API_URL
            )
        }

        btnResetAll.setOnClickListener {
            dialog.dismiss()
            showConfirmationDialog(
                "အသစ်ကပြန်စမယ်",
                "Data များအားလုံး (စာရင်းများ၊ အချက်အလက်များ) ကို ဖျက်ပြီး အစမှပြန်စမှာ သေချာပါသလား?",
                RESET_ALL_API_URL
            )
        }

        dialog.show()
    }

    /**
     * Nothing is sent until the positive button is pressed. The negative button just closes the
     * dialog.
     */
    private fun showConfirmationDialog(title: String, message: String, apiUrl: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("အတည်ပြုသည်") { _, _ ->
                performResetAction(apiUrl)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    private fun performResetAction(apiUrl: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        // Show loading
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Processing...")
        progressDialog.setCancelable(false)
        progressDialog.show()

        executor.execute {
            try {
                val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                // Sends 0 when no admin id is stored. This method does no client-side check for
                // it.
                val adminId = prefs.getInt("admin_id", 0)

                val url = URL(apiUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                // Uses a 10-second connect timeout, longer than the 5 seconds used for reads
                // elsewhere. No read timeout is set.
                connection.connectTimeout = 10000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // admin_id is a plain integer, so it is written without URL-encoding.
                val postData = "admin_id=$adminId"
                connection.outputStream.write(postData.toByteArray())
                connection.outputStream.flush()
                connection.outputStream.close()

                val responseCode = connection.responseCode
                
                if (responseCode == 200) {
                    val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                    
                    handler.post {
                        progressDialog.dismiss()
                        try {
                            val json = JSONObject(responseText)
                            // Only a reply of status "success" clears local data. Other statuses
                            // show the server's "message", or a generic text when none is given.
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "အောင်မြင်စွာ ဆောင်ရွက်ပြီးပါပြီ", Toast.LENGTH_LONG).show()
                                
                                // Reset Success -> Clear all local data and logout
                                clearLocalCaches()
                                
                                val intent = Intent(this, LoginActivity::class.java)
                                // CLEAR_TASK removes this screen and everything below it, so Back
                                // cannot return to the reset dashboard.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                                finish()
                            } else {
                                val msg = if (json.has("message")) json.getString("message") else "Error occurred"
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this, "Response Error: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    handler.post {
                        progressDialog.dismiss()
                        // The HTTP code is shown as is, and the body is not read.
                        Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                handler.post {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Clear all local SharedPreferences caches
     * This ensures that fresh data is loaded after reset
     */
    private fun clearLocalCaches() {
        // Clear BreakData
        val breakPrefs = getSharedPreferences("BreakData", Context.MODE_PRIVATE)
        // apply() writes each cleared store in the background. The in-memory values are empty at
        // once.
        breakPrefs.edit().clear().apply()
        
        // Clear Admin Data
        val adminPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // Also removes admin_id, username and the saved time and date, so this device returns to
        // the state before login.
        adminPrefs.edit().clear().apply()
        
        // Clear Broker Data (BrokerStore)
        val brokerPrefs = getSharedPreferences("broker_store", Context.MODE_PRIVATE)
        brokerPrefs.edit().clear().apply()
        // Clears the BrokerStore object as well as its "broker_store" file, so no copy kept in
        // memory outlives the cleared file.
        BrokerStore.clearAll()
        
        // Clear Winning Number Store
        WinningNumberStore.clearAll(this)
        
        // Clear Summary Cache
        val summaryPrefs = getSharedPreferences("summary_cache", Context.MODE_PRIVATE)
        summaryPrefs.edit().clear().apply()

        // Clear My Account cache
        val myAccountPrefs = getSharedPreferences("my_account_cache", Context.MODE_PRIVATE)
        myAccountPrefs.edit().clear().apply()
    }

    /**
     * Show dialog to send message to all users
     */
    private fun showSendMessageDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("📨 Send Message to All Users")
        
        val input = EditText(this)
        input.hint = "Enter your message here..."
        // Combines the text class with the multi-line flag so the field accepts line breaks.
        input.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        input.minLines = 3
        input.maxLines = 10
        // Padding is in raw pixels, so its size on screen depends on the device's density.
        input.setPadding(50, 30, 50, 30)
        builder.setView(input)
        
        builder.setPositiveButton("Send") { dialog, _ ->
            val message = input.text.toString().trim()
            // The message is trimmed first, so text made only of whitespace counts as empty.
            if (message.isNotEmpty()) {
                sendMessage(message)
            } else {
                Toast.makeText(this, "Message cannot be empty", Toast.LENGTH_SHORT).show()
            }
            // The dialog closes whether or not a message was sent. An empty message is just
            // dropped with a toast.
            dialog.dismiss()
        }
        
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        
        builder.show()
    }
    
    /**
     * Send message to server
     */
    private fun sendMessage(message: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = prefs.getInt("admin_id", 0)
                
                val url = URL(SEND_MESSAGE_API_URL)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                // Only the message is URL-encoded, as UTF-8, so spaces, ampersands and non-Latin
                // text survive the form body.
                val postData = "message=${URLEncoder.encode(message, "UTF-8")}&admin_id=$adminId"
                connection.outputStream.write(postData.toByteArray())
                connection.outputStream.flush()
                connection.outputStream.close()
                
                // Reading responseCode completes the request. The reply body is never read.
                val responseCode = connection.responseCode
                
                handler.post {
                    // Success means only HTTP 200. Any JSON status the server sends back is not
                    // checked.
                    if (responseCode == 200) {
                        Toast.makeText(this, "✅ Message sent to all users!", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "❌ Failed to send message (Error: $responseCode)", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Connection and write failures show the exception text in a toast on the main
                // thread.
                handler.post {
                    Toast.makeText(this, "❌ Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
