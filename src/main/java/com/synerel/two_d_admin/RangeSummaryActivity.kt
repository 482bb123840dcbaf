/*
 * Shows one agent's summary for a date range at the dashboard's current sales time. The activity
 * passes the user_id and base_date extras to RangeSummaryContent. RangeSummaryScreen holds the
 * from and to dates, both starting at base_date or today, and fetches again whenever either
 * changes. Each fetch first writes the agent's id under USER_ID in AdminPrefs, and the sales time
 * list loads once, separately.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.store.SellerPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One agent's summary for the dashboard's selected time over a date range; extras "user_id" and "base_date". */
class RangeSummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing user_id gives 0. A missing base_date gives "", which the screen replaces with
        // today.
        val userId = intent.getIntExtra("user_id", 0)
        val baseDate = intent.getStringExtra("base_date") ?: ""
        setContent { RangeSummaryContent(this, userId, baseDate) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RangeSummaryScreen(onBack: () -> Unit, userId: Int, baseDate: String) {
    val context = LocalContext.current
    // An empty base_date falls back to today's date formatted as yyyy-MM-dd.
    val start = baseDate.ifEmpty { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()) }
    // start is recomputed on each recomposition, but remember keeps only the first value, so the
    // range is not reset later.
    var fromDate by remember { mutableStateOf(start) }
    var toDate by remember { mutableStateOf(start) }
    // Each tap counts up, so the keyed picker opens again even after a dismissed one.
    var fromPicks by remember { mutableStateOf(0) }
    var toPicks by remember { mutableStateOf(0) }
    // Stays null until the first fetch finishes, so no card is drawn before then.
    var summary by remember { mutableStateOf<SummaryData?>(null) }
    // The card pays at this time's own ratios, so it needs the time and the admin's time list.
    val timeId = remember { SellerPrefs.getCurrentSalesTimeId(context) }
    var salesTimes by remember { mutableStateOf<List<SalesTime>>(emptyList()) }

    LaunchedEffect(Unit) { salesTimes = withContext(Dispatchers.IO) { loadSalesTimes(context) } }
    // Keyed on both dates: changing either one cancels a running fetch and starts a new one for
    // the new pair. The sales time load above runs independently, so the card can first appear
    // with an empty time list.
    LaunchedEffect(fromDate, toDate) {
        val prefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // fetchSummaryData's non-admin branch sends the stored USER_ID: this agent's id.
        prefs.edit().putInt("USER_ID", userId).apply()
        summary = fetchSummaryData(context, fromDate, toDate, timeId, isAdmin = false, adminId = prefs.getInt("admin_id", 0))
    }
    // Before the first tap the counter is 0 and no picker is composed. A picked date updates
    // fromDate, which starts the fetch effect again.
    if (fromPicks > 0) key(fromPicks) { ShowDatePicker(fromDate) { fromDate = it } }
    if (toPicks > 0) key(toPicks) { ShowDatePicker(toDate) { toDate = it } }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Range summary") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } }
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { fromPicks++ }) { Text("From ${formatDate(fromDate)}") }
                Button(onClick = { toPicks++ }) { Text("To ${formatDate(toDate)}") }
            }
            summary?.let { SummaryDataCard(data = it, timeFilter = timeId, salesTimes = salesTimes) }
        }
    }
}
