/*
 * Builds an admin screen that lists, for each configured session, the result date, the session
 * time, the winning number and a signed profit or loss. The activity only hosts the composable and
 * finishes when the back arrow is pressed. On entry, and again on each lifecycle resume, the
 * screen runs a background load. That load fetches the session list, then for each session queries
 * a winning-number endpoint and a summary endpoint. It merges the two answers into one row per
 * session and sorts the rows by date, newest first. The screen shows a spinner while loading, a
 * red message if the load returns null, and otherwise the table.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Hosts the My account screen. */
class MyAccountActivity : ComponentActivity() {
    /**
     * The screen's back arrow calls finish(), so leaving the screen ends this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MyAccountScreen(onBack = { finish() }) }
    }
}

/**
 * Keeps all screen state in remembered Compose state, so it lasts across recompositions but not
 * across activity recreation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyAccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Null means not loaded yet or failed. An empty list is still drawn as a table with only its
    // header.
    var dataState by remember { mutableStateOf<List<MyAccountRow>?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The counter's value is never read. It serves only as the LaunchedEffect key, so each change
    // restarts the load.
    var refreshTrigger by remember { mutableStateOf(0) }

    // Handle resume refresh
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is registered once per owner and removed in
    // onDispose when the composable leaves.
    DisposableEffect(lifecycleOwner) {
        // Every ON_RESUME bumps the key. A change of key cancels any load still running and starts
        // a fresh one.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshTrigger++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Data loading effect
    LaunchedEffect(refreshTrigger) {
        isLoading = true
        error = null
        // The result is assigned back on the composition's coroutine, so the state writes happen
        // off the IO thread.
        dataState = withContext(Dispatchers.IO) {
            fetchMyAccountAllDay(context)
        }
        // Every failure path in the fetch collapses to null and so to this one message. An empty
        // list is not treated as an error.
        if (dataState == null) error = "ဒေတာ မရနိုင်ပါ"
        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("My Account", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Branch order matters: during a reload the spinner hides both the old table and any
            // old error. Before the first load starts, no branch matches and the column is blank.
            when {
                isLoading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                error != null -> {
                    Text(text = error ?: "", color = Color.Red)
                }
                dataState != null -> {
                    // Delegated state properties do not smart-cast, so the non-null check in this
                    // branch's condition is followed by !!.
                    MyAccountTable(rows = dataState!!)
                }
            }
        }
    }
}

@Composable
private fun MyAccountTable(rows: List<MyAccountRow>) {
    // The header sits outside the LazyColumn, so it stays fixed while the rows scroll.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Header row
        val headerBg = Color(0xFFE0E0E0)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(headerBg)
                .padding(vertical = 8.dp, horizontal = 4.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weights add up to 1.0 (0.25 + 0.2 + 0.25 + 0.3). They must match the BodyCell
            // weights below, or the columns stop lining up.
            HeaderCell("DATE", 0.25f)
            HeaderCell("TIME", 0.2f)
            HeaderCell("ထွက်ဂဏန်း", 0.25f)
            HeaderCell("အရူံး/အမြတ်", 0.3f)
        }

        // Rows
        androidx.compose.foundation.lazy.LazyColumn(
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Each row reformats the ISO date for display and shows a missing number as "---".
            // Profit or loss is signed and coloured green for zero and above, red below zero.
            items(rows) { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp, horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    BodyCell(fmtDate(row.date), 0.25f)
                    BodyCell(row.timeName, 0.2f)
                    BodyCell(row.winningNumber, 0.25f, fontWeight = FontWeight.Bold)
                    BodyCell(formatSigned(row.profitLoss), 0.3f, color = colorFor(row.profitLoss), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun RowScope.HeaderCell(text: String, weight: Float) {
    Text(
        text = text,
        modifier = Modifier.weight(weight),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun RowScope.BodyCell(text: String, weight: Float, fontWeight: FontWeight = FontWeight.Normal, color: Color = Color.Unspecified) {
    Text(
        text = text,
        modifier = Modifier.weight(weight),
        color = color,
        fontSize = 12.sp,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center
    )
}

/**
 * Formats the magnitude with thousands grouping, using the default locale's separator, then
 * prefixes the sign. For example -12500 gives "-12,500", 4000 gives "+4,000", and 0 gives "+0".
 */
private fun formatSigned(value: Int): String {
    val df = DecimalFormat("#,###")
    val abs = if (value < 0) df.format(-value) else df.format(value)
    return if (value < 0) "-$abs" else "+$abs"
}

/**
 * Zero is green, in line with formatSigned giving zero a plus sign.
 */
private fun colorFor(value: Int): Color {
    return if (value >= 0) Color(0xFF2E7D32) else Color(0xFFD32F2F)
}

/**
 * Turns an ISO yyyy-MM-dd string into day.month.year with zero padding. Any string that fails to
 * parse, including an empty one, is returned unchanged.
 */
private fun fmtDate(d: String): String {
    return try {
        val ld = LocalDate.parse(d)
        String.format("%02d.%02d.%04d", ld.dayOfMonth, ld.monthValue, ld.year)
    } catch (_: Exception) { d }
}

/**
 * Returns null only when the session list cannot be read or an exception escapes the per-session
 * try blocks. Failures for a single session just leave that session's fields empty.
 */
private suspend fun fetchMyAccountAllDay(context: android.content.Context): List<MyAccountRow>? = withContext(Dispatchers.IO) {
    try {
        // A missing admin id falls back to 0, and that value is still sent in every request below.
        val prefs = context.getSharedPreferences("AdminPrefs", android.content.Context.MODE_PRIVATE)
        val adminId = prefs.getInt("admin_id", 0)

        // Fetch sessions
        val sessionsUrl = "${BACKEND_URL}get_time_settings.php?admin_id=${adminId}"

        // Each request gets 10-second connect and read timeouts. A timeout throws, and here the
        // outer catch turns it into a null result.
        val conn = (java.net.URL(sessionsUrl).openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }

        // Only a 200 response is read. Any other status, or a body that is not valid JSON, ends
        // the load with null.
        val json = if (conn.responseCode == 200) {
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            JSONObject(text)
        } else null
        conn.disconnect()
        // Without the session list there is nothing to show: the screen reports the failure
        if (json == null || !json.optBoolean("success", false)) return@withContext null

        // Extract session ids and names
        val sessionList = mutableListOf<Pair<String, String>>() // (id, name/time)
        if (json != null && json.optBoolean("success", false)) {
            // getJSONArray and getString throw on a missing key. One malformed session entry
            // therefore fails the whole load, not just that session.
            val arr = json.getJSONArray("data")
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                sessionList.add(item.getString("id") to item.getString("time"))
            }
        }

        // Fetch day details for ALL sessions
        val allRows = mutableListOf<MyAccountRow>()
        android.util.Log.d("MyAccount", "Processing ${sessionList.size} sessions")
        
        // Sessions are handled one after another, with two blocking requests each, so load time
        // grows with the number of sessions.
        for ((sessionId, sessionName) in sessionList) {
            android.util.Log.d("MyAccount", "Processing session: $sessionId ($sessionName)")
            var date = ""
            var number = ""
            
            // Get winning number for the session
            try {
                val winningUrl = "${BACKEND_URL}get_winning_numbers.php?session_id=${sessionId}&admin_id=${adminId}"
                val winningConn = (java.net.URL(winningUrl).openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 10000
                    readTimeout = 10000
                }
                
                if (winningConn.responseCode == 200) {
                    val winningText = winningConn.inputStream.bufferedReader().use { it.readText() }
                    android.util.Log.d("MyAccount", "Winning number response for $sessionId: $winningText")
                    val winningJson = JSONObject(winningText)
                    // This endpoint signals success with "status", while the session and summary
                    // endpoints use "success".
                    if (winningJson.optBoolean("status", false)) {
                        val winningData = winningJson.optJSONObject("data")
                        if (winningData != null) {
                            number = winningData.optString("number", "")
                            date = winningData.optString("date", "")
                            android.util.Log.d("MyAccount", "Found winning number: $number for date: $date")
                        } else {
                            android.util.Log.d("MyAccount", "No winning number data for session $sessionId")
                        }
                    }
                }
                winningConn.disconnect()
            } catch (e: Exception) {
                android.util.Log.e("MyAccount", "Error fetching winning number: ${e.message}", e)
            }
            
            // Get profit/loss and winning number from summary
            var pl = 0
            var summaryNumber = ""
            var summaryDate = ""
            var hasSummaryData = false
            try {
                // Asks for the session's summary over a very wide date range. The final_net field
                // becomes the row's profit or loss, defaulting to 0.
                val summaryUrl = "${BACKEND_URL}get_summary_data.php?user_id=1&start_date=2000-01-01&end_date=2099-12-31&session_id=${sessionId}&is_admin=1&admin_id=${adminId}"
                val summaryConn = (java.net.URL(summaryUrl).openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 10000
                    readTimeout = 10000
                }
                
                if (summaryConn.responseCode == 200) {
                    val summaryText = summaryConn.inputStream.bufferedReader().use { it.readText() }
                    android.util.Log.d("MyAccount", "Summary response for $sessionId: $summaryText")
                    val summaryJson = JSONObject(summaryText)
                    if (summaryJson.optBoolean("success", false)) {
                        // The flag is set before getJSONObject runs. If "data" is missing, the
                        // throw is caught below and the flag stays true with pl still 0.
                        hasSummaryData = true
                        val data = summaryJson.getJSONObject("data")
                        pl = data.optInt("final_net", 0)
                        summaryNumber = data.optString("winning_number", "")
                        summaryDate = data.optString("date", "")
                        
                        // Use winning number (and its date) from summary if not found from winning numbers API
                        if (number.isEmpty() && summaryNumber.isNotEmpty()) {
                            number = summaryNumber
                            if (date.isEmpty() && summaryDate.isNotEmpty()) {
                                date = summaryDate
                            }
                        }
                        
                        android.util.Log.d("MyAccount", "Summary data - profitLoss: $pl, winningNumber: $summaryNumber")
                    }
                }
                summaryConn.disconnect()
            } catch (e: Exception) {
                android.util.Log.e("MyAccount", "Error fetching summary: ${e.message}", e)
            }
            
            // Row date: winning number date, then summary date, then current date if there is any data
            val displayDate = when {
                date.isNotEmpty() -> date
                summaryDate.isNotEmpty() -> summaryDate
                // A session with no number, zero profit and no successful summary gets an empty
                // date, which makes the check below drop it.
                pl == 0 && number.isEmpty() && !hasSummaryData -> ""
                else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            }
            
            // Only add rows for sessions that have a date and a result or summary
            val shouldAdd = displayDate.isNotEmpty() && (number.isNotEmpty() || summaryNumber.isNotEmpty() || hasSummaryData)
            
            if (shouldAdd) {
                android.util.Log.d("MyAccount", "Adding row: date=$displayDate, time=$sessionName, winning=$number, profitLoss=$pl")
                // The row keeps the raw date string, so sorting below works on the unformatted
                // value.
                allRows.add(MyAccountRow(date = displayDate, timeName = sessionName, winningNumber = if (number.isEmpty()) "---" else number, profitLoss = pl))
            } else {
                android.util.Log.d("MyAccount", "Skipping session $sessionId - no data (displayDate=$displayDate)")
            }
        }
        
        android.util.Log.d("MyAccount", "Total rows collected: ${allRows.size}")
        
        // Sort by date descending
        allRows.sortedByDescending { it.date }
    } catch (e: Exception) {
        // Any exception that escapes the per-session handlers lands here, and the screen then
        // shows its error message.
        android.util.Log.e("MyAccount", "error: ${e.message}", e)
        null
    }
}
