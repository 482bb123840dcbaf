/*
 * Shows an admin's summary for one sales time. SummaryScreen loads the admin's sales times and
 * picks a default filter, then fetches summary figures for the date stored in SellerPrefs and
 * shows them in a card. Data moves from SharedPreferences and the backend through loadSalesTimes
 * and loadSummaryData, which calls fetchSummaryData on the IO dispatcher, into Compose state held
 * by SummaryScreen. Changing the selected sales time starts the summary fetch again, and the
 * screen shows a spinner, an error card or the result card, in that order of priority.
 * SummaryDataCard works out payout, break and final profit or loss from the fetched figures and
 * the sales time's ratios.
 */
package com.synerel.two_d_admin

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.SellerPrefs
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.abs

/** Hosts the summary screen. */
class SummaryActivity : ComponentActivity() {
    /**
     * Sets the Compose content once per creation and passes the activity itself as the context.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SummaryContent(this) }
    }
}

/** The admin's sales times from the backend (the stored ones when that fails). */
fun loadSalesTimes(context: Context): List<SalesTime> {
    // The admin id comes from the "AdminPrefs" preferences file and is 0 when none has been saved.
    val adminId = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).getInt("admin_id", 0)
    return SalesTimeStore.fetchSalesTimesFromBackend(context, adminId)
}

/** The summary of the sales time for the admin's selected date; on failure onError gets the message. */
suspend fun loadSummaryData(context: Context, timeFilter: String, onError: (String) -> Unit): SummaryData? {
    val date = SellerPrefs.getSelectedDate(context)
    val adminId = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).getInt("admin_id", 0)
    // The stored date is used as both start and end date, so the range covers a single day, and
    // the sales time id is sent as the session id.
    val data = fetchSummaryData(context, date, date, timeFilter, isAdmin = true, adminId = adminId)
    // A null result, whether from an HTTP error, a false success flag or an exception, becomes one
    // fixed message; the cause only goes to the log in fetchSummaryData.
    if (data == null) onError("Summary could not be loaded")
    return data
}

@Composable
fun SummaryTopBarTitle() {
    Text("Summary")
}

@Composable
fun SummaryNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

/** The picked sales time; a tap opens the list, and picking one changes the filter and closes it. */
@Composable
fun SummaryTimeFilterDropdown(
    timeDropdownExpanded: Boolean,
    salesTimes: List<SalesTime>,
    timeFilter: String,
    onExpandedChange: (Boolean) -> Unit,
    onTimeSelected: (String) -> Unit
) {
    Box(Modifier.fillMaxWidth().clickable { onExpandedChange(true) }.padding(16.dp)) {
        // Falls back to "Select time" when timeFilter is blank or matches no listed sales time,
        // for example before the list has loaded.
        Text(salesTimes.find { it.id == timeFilter }?.name ?: "Select time", fontWeight = FontWeight.Bold)
        DropdownMenu(expanded = timeDropdownExpanded, onDismissRequest = { onExpandedChange(false) }) {
            salesTimes.forEach { time ->
                DropdownMenuItem(text = { Text(time.name) }, onClick = {
                    onTimeSelected(time.id)
                    onExpandedChange(false)
                })
            }
        }
    }
}

@Composable
fun SummaryErrorMessage(message: String) {
    Text(message, color = Color(0xFFD32F2F), modifier = Modifier.padding(16.dp))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SummaryScreen(
    onBack: () -> Unit
) {
    // The context is captured here because the effects below run outside composition and cannot
    // read LocalContext themselves.
    val context = LocalContext.current
    
    // Date format: yyyy-MM-dd
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    var selectedDate by remember { mutableStateOf(today) }
    
    var salesTimes by remember { mutableStateOf<List<SalesTime>>(emptyList()) }
    var timeFilter by remember { mutableStateOf("") }
    var timeDropdownExpanded by remember { mutableStateOf(false) }
    var summaryData by remember { mutableStateOf<SummaryData?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }

    // Load sales times
    LaunchedEffect(Unit) {
        // Loading runs on the IO dispatcher because loadSalesTimes does blocking preference and
        // network work.
        val times = withContext(Dispatchers.IO) {
            loadSalesTimes(context)
        }
        salesTimes = times
        // With an empty list, timeFilter stays blank, so the summary effect below never fetches
        // and only the dropdown is shown.
        if (times.isNotEmpty()) {
            // Get current sales time ID
            val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
            
            // Check if current time ID is valid in the list
            if (times.any { it.id == currentSalesTimeId }) {
                timeFilter = currentSalesTimeId
            } else {
                // A stored id that is not in the list falls back to the first sales time, so a
                // stale preference never leaves the filter pointing at a missing entry.
                timeFilter = times.first().id
            }
        }
    }

    // Load summary data when all filters are ready
    LaunchedEffect(timeFilter) {
        // Keyed on timeFilter, this effect restarts on every selection and cancels any load still
        // running; a blank filter skips the fetch entirely.
        if (timeFilter.isNotBlank()) {
            isLoading = true
            // The old error is cleared first so that a failed earlier load does not hide the new
            // result.
            errorMessage = ""
            summaryData = withContext(Dispatchers.IO) {
                // onError only sets the message; summaryData still receives the null that
                // loadSummaryData returns on failure.
                loadSummaryData(context, timeFilter) { errorMessage = it }
            }
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    SummaryTopBarTitle()
                },
                navigationIcon = {
                    SummaryNavigationIcon(onBack = onBack)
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
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Sales Time Filter Only
            // Time Filter
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                SummaryTimeFilterDropdown(
                    timeDropdownExpanded = timeDropdownExpanded,
                    salesTimes = salesTimes,
                    timeFilter = timeFilter,
                    onExpandedChange = { timeDropdownExpanded = it },
                    onTimeSelected = { timeFilter = it }
                )
            }

            // Loading State
            if (isLoading) {
                // A fixed 200 dp box keeps the spinner centred and gives the card area a stable
                // height while it loads.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            // Error Message
            else if (errorMessage.isNotEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFFFEBEE)
                    )
                ) {
                    SummaryErrorMessage(message = errorMessage)
                }
            }
            // Summary Data
            else if (summaryData != null) {
                // The !! relies on the null check in this branch, because a delegated state
                // property cannot be smart-cast.
                SummaryDataCard(
                    data = summaryData!!,
                    timeFilter = timeFilter,
                    salesTimes = salesTimes
                )
            }
        }
    }
}

@Composable
fun SummaryDataCard(
    data: SummaryData,
    timeFilter: String,
    salesTimes: List<SalesTime>
) {
    // --- Helper: Get Time Name ---
    val currentTimeName = salesTimes.find { it.id == timeFilter }?.name ?: ""

    // --- Helper: Get Ratios for calculation ---
    val currentSalesTimeData = salesTimes.find { it.id == timeFilter }
    // With no matching sales time, the ratios fall back to 500 and 10.
    val directRatio = currentSalesTimeData?.multiplier ?: 500
    // For example, a winning amount of 100 at ratio 500 pays 50,000, and a tut amount of 2,000 at
    // ratio 10 pays 20,000.
    val tutRatio = currentSalesTimeData?.tutRatio ?: 10

    // --- PART 1: Payout Calculation ---
    val directPayout = data.winningAmount * directRatio
    val tutPayout = data.tutAmount * tutRatio
    val totalPayout = directPayout + tutPayout
    // Continuing the example, a total payout of 70,000 against 60,000 net after commission gives
    // 10,000, which is a loss.
    val payoutProfitLoss = totalPayout - data.netAfterCommission // > 0 is Loss

    val isPayoutLoss = payoutProfitLoss > 0
    val payoutLabel = if (isPayoutLoss) "အရှုံး" else "အမြတ်"
    val payoutColor = if (isPayoutLoss) Color(0xFFD32F2F) else Color(0xFF2E7D32)

    // --- PART 2: Break Calculation ---
    val breakProfitLoss = data.breakProfitLoss
    // The break figure comes from the backend with the opposite sign convention: here a negative
    // value means a loss.
    val isBreakLoss = breakProfitLoss < 0
    val breakLabel = "ဘရိတ်"
    val breakColor = if (isBreakLoss) Color(0xFFD32F2F) else Color(0xFF2E7D32)

    // --- PART 3: Final Net (Combine Both) ---
    val finalProfitLoss = if (isPayoutLoss) {
        // Every branch here works out to breakProfitLoss minus payoutProfitLoss, so negative means
        // an overall loss. Example: a payout loss of 500 (payoutProfitLoss = 500) with a break of
        // -200 gives -(500 + 200) = -700.
        if (isBreakLoss) -(abs(payoutProfitLoss) + abs(breakProfitLoss)) else breakProfitLoss - payoutProfitLoss
    } else {
        // Both branches give the same value, breakProfitLoss minus payoutProfitLoss; for example,
        // a payout profit (payoutProfitLoss = -300) plus a break gain of 100 gives 400.
        if (isBreakLoss) -payoutProfitLoss + breakProfitLoss else -payoutProfitLoss + breakProfitLoss
    }

    val isFinalLoss = finalProfitLoss < 0
    val finalLabelText = if (isFinalLoss) "အရှုံး" else "အမြတ်"
    val finalLabelColor = if (isFinalLoss) Color(0xFFD32F2F) else Color(0xFF2E7D32)

    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Winning Number Header
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.fillMaxWidth()
            ) {
                // An empty winning number shows a gray "---" placeholder instead.
                if (data.winningNumber.isNotBlank()) {
                    Text(
                        text = data.winningNumber,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFFD32F2F)
                    )
                } else {
                    Text(
                        text = "---",
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF636E72) // Gray
                    )
                }
                if (currentTimeName.isNotBlank()) {
                    Text(
                        text = "( $currentTimeName )",
                        fontSize = 14.sp,
                        color = Color(0xFF636E72)
                    )
                }
            }
            
            Divider(thickness = 1.dp, color = Color(0xFFB2BEC3))
            
            // --- Static Section ---
            SummaryRow("စုစုပေါင်းရောင်းကြေး", "${formatCurrency(data.totalSales)} ကျပ်")
            // The commission rate and amount are shown as fetched and are not computed here.
            SummaryRow("ကော်မရှင်ခ ( ${data.commissionRate}% )", "${formatCurrency(data.commission)} ကျပ်")
            SummaryRow("ကော်နူတ်ပီးငွေ", "${formatCurrency(data.netAfterCommission)} ကျပ်")
            
            // The ratio goes through formatCurrency, so a ratio of 1000 shows with a grouping
            // separator.
            SummaryRow(
                "ဒဲ့ ( ${formatCurrency(directRatio)}% )", 
                "${formatCurrency(directPayout)} ( ${formatCurrency(data.winningAmount)} ဘိုး )",
                color = Color(0xFFD32F2F)
            )
            
            SummaryRow(
                "တွတ် ( $tutRatio% )", 
                "${formatCurrency(tutPayout)} ( ${formatCurrency(data.tutAmount)} ဘိုး )",
                color = Color(0xFFD32F2F)
            )
            
            // Separator
            Divider(thickness = 2.dp, color = Color(0xFF95A5A6))

            // --- Dynamic Section ---
            // 1. Payout Result
            SummaryRow(
                label = payoutLabel,
                value = "${if(isPayoutLoss) "-" else "+"} ${formatCurrency(abs(payoutProfitLoss))} ကျပ်",
                color = payoutColor,
                isBold = true
            )
            
            // 2. Break Result
            SummaryRow(
                label = breakLabel,
                value = "${if(isBreakLoss) "-" else "+"} ${formatCurrency(abs(breakProfitLoss))} ကျပ်",
                color = breakColor,
                isBold = true
            )
        
            // 3. Final Total
            Divider(thickness = 2.dp, color = Color(0xFF95A5A6)) // Gray
            
            // Unlike the two rows above, the final value has no sign prefix; only the label and
            // its color show whether it is a loss.
            SummaryRow(
                label = finalLabelText,
                value = "${formatCurrency(abs(finalProfitLoss))} ကျပ်",
                color = finalLabelColor,
                isBold = true
            )
        }
    }
}

@Composable
fun SummaryRow(
    label: String,
    value: String,
    color: Color = Color.Unspecified,
    isBold: Boolean = false
) {
    // SpaceBetween places the label at the start and the value at the end; Top alignment keeps
    // both aligned at the top when one of them wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal
        )
        Text(
            text = value,
            color = color,
            fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal
        )
    }
}

@Composable
fun ShowDatePicker(
    initialDate: String,
    onDateSelected: (String) -> Unit
) {
    val context = LocalContext.current
    // Without a successful parse below, the calendar keeps the current date and time.
    val calendar = Calendar.getInstance()
    
    // Parse initial date (yyyy-MM-dd) and set as calendar date
    try {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val date = sdf.parse(initialDate)
        // A null parse result also falls back to the current date.
        calendar.time = date ?: Date()
    } catch (e: Exception) {
        // If parsing fails, use today's date
    }
    
    // Keyed on Unit, the dialog is built and shown once when this enters composition; later
    // changes to initialDate do not reopen or update it.
    DisposableEffect(Unit) {
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        
        // DatePickerDialog uses zero-based months, so the callback adds 1 to get the month for the
        // yyyy-MM-dd string, and month index 0 becomes "01".
        val picker = DatePickerDialog(
            context,
            { _, selectedYear, selectedMonth, selectedDay ->
                // Convert to yyyy-MM-dd format
                val resultDate = String.format("%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay)
                onDateSelected(resultDate)
            },
            year,
            month,
            day
        )
        
        picker.show()

        // Dismissing on dispose closes the dialog when the composable leaves composition, so it is
        // not left open.
        onDispose {
            picker.dismiss()
        }
    }
}

/**
 * Reorders a yyyy-MM-dd string into dd-MM-yyyy and returns the input unchanged when parsing fails
 * or returns null.
 */
fun formatDate(dateStr: String): String {
    return try {
        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val date = inputFormat.parse(dateStr)
        date?.let { outputFormat.format(it) } ?: dateStr
    } catch (e: Exception) {
        dateStr
    }
}

fun formatCurrency(amount: Int): String {
    // The %,d pattern groups digits using the default locale, so 1234567 becomes "1,234,567" in an
    // English locale.
    return String.format("%,d", amount)
}

/**
 * Performs one blocking GET on the IO dispatcher and returns null for any non-200 status, a false
 * "success" flag or any exception.
 */
suspend fun fetchSummaryData(
    context: Context,
    startDate: String,
    endDate: String,
    sessionId: String,
    isAdmin: Boolean,
    adminId: Int = 0
): SummaryData? = withContext(Dispatchers.IO) {
    try {
        // Admin requests always send user id 1; other requests use the stored user id.
        val userId = if (isAdmin) 1 else getUserId(context)
        val adminParam = if (isAdmin) 1 else 0
        // The dates and session id are URL-encoded, while the numeric parameters are inserted
        // directly.
        val url = URL("${BACKEND_URL}get_summary_data.php?user_id=$userId&start_date=${URLEncoder.encode(startDate, "UTF-8")}&end_date=${URLEncoder.encode(endDate, "UTF-8")}&session_id=${URLEncoder.encode(sessionId, "UTF-8")}&is_admin=$adminParam&admin_id=$adminId")

        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // Connecting and reading each time out after 10 seconds, and the exception is caught below
        // so the result is null.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        // Reading responseCode is the step that actually sends the request.
        val responseCode = connection.responseCode

        if (responseCode == HttpURLConnection.HTTP_OK) {
            val response = connection.inputStream.bufferedReader().readText()
            connection.disconnect()

            val jsonObject = JSONObject(response)
            // getBoolean throws when "success" is missing or not a boolean, which the catch turns
            // into null.
            if (jsonObject.getBoolean("success")) {
                val data = jsonObject.getJSONObject("data")
                // The fields are passed by position, so this order must match SummaryData's
                // constructor; missing keys become 0, except commission_rate, which becomes 10,
                // and winning_number, which becomes empty.
                return@withContext SummaryData(
                    data.optInt("total_sales", 0),
                    data.optInt("commission", 0),
                    data.optInt("commission_rate", 10),
                    data.optInt("net_after_commission", 0),
                    data.optInt("winning_payout", 0),
                    data.optInt("winning_amount", 0),
                    data.optInt("winning_ratio", 0),
                    data.optInt("tut_amount", 0),
                    data.optInt("tut_payout", 0),
                    data.optInt("tut_ratio", 0),
                    data.optInt("net_profit_loss", 0),
                    data.optInt("break_total", 0),
                    data.optInt("break_commission", 0),
                    data.optInt("break_net", 0),
                    data.optInt("break_payout", 0),
                    data.optInt("break_profit_loss", 0),
                    data.optInt("final_net", 0),
                    data.optString("winning_number", ""),
                    data.optInt("voucher_count", 0)
                )
            }
        }
        // Reached on a non-200 status or a false success flag; the connection is released and the
        // function falls through to null.
        connection.disconnect()
    } catch (e: Exception) {
        Log.e("SummaryActivity", "Error fetching summary: ${e.message}", e)
    }
    null
}

fun getUserId(context: Context): Int {
    val prefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
    // Reads "USER_ID" from the same preferences file as the admin id and defaults to 1 when it is
    // absent.
    return prefs.getInt("USER_ID", 1)
}
