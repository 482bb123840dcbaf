/*
 * Builds the break screen. splitAtBreak divides each number's sales into the part kept up to the
 * seller's break amount and the part over it, and OverviewScreen shows the two parts as
 * side-by-side tables. A keyed effect reloads the winning number, its tut numbers and the
 * aggregated totals, then recomputes the split with the break amount and broker totals for the
 * current sales time. The send button's action receives refreshVersion and shouldNavigateToBroker,
 * the two states the screen's effects watch to reload data and to open AccountActivity.
 * recordSessionTotals posts one session's break figures to the backend over a blocking connection.
 */
package com.synerel.two_d_admin.ui

import android.content.Intent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.AccountActivity
import com.synerel.two_d_admin.BACKEND_URL
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.LedgerDataStore
import com.synerel.two_d_admin.store.SellerPrefs
import com.synerel.two_d_admin.store.WinningNumberStore
import com.synerel.two_d_admin.utils.TutNumberUtils
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Splits the (number, total) sales at the break amount: what is kept (up to the break amount) and
 * what goes over it, less what brokers already took. A break amount of 0 keeps everything.
 */
internal fun splitAtBreak(
    totals: Map<String, Int>,
    breakAmount: Int,
    submitted: Map<String, Int>
): Pair<List<Pair<String, Int>>, List<Pair<String, Int>>> {
    // Zero and negative totals are dropped, and the sorted map orders rows by the number string,
    // so both tables share one order.
    val rows = totals.filterValues { it > 0 }.toSortedMap()
    val kept = rows.map { (number, amount) -> number to if (breakAmount > 0) minOf(amount, breakAmount) else amount }
    // Only the over part subtracts broker submissions, and kept is never reduced by them. Example:
    // totals 123→3000 and 111→1500 with break 1000 and submitted 123→1500, 111→900 give kept
    // 111→1000, 123→1000. They give over 123→500, because 111's 1500−1000−900 is clamped to 0.
    val over = rows.map { (number, amount) ->
        number to if (breakAmount > 0) (amount - breakAmount - (submitted[number] ?: 0)).coerceAtLeast(0) else 0
    }
    // Kept holds every positive row, but over drops rows that came to 0, so the right table can be
    // empty while the left one is not.
    return kept to over.filter { it.second > 0 }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OverviewScreen(appState: AppState, onBack: () -> Unit) {
    val context = LocalContext.current
    // Bumping this value reruns the loading effect below.
    val refreshVersion = remember { mutableStateOf(0) }
    val shouldNavigateToBroker = remember { mutableStateOf("") }
    val winningNumberState = remember { mutableStateOf("") }
    val tutNumbersState = remember { mutableStateOf<List<String>>(emptyList()) }
    // Starts as two empty tables, so the first frame draws before any data is loaded.
    val tables = remember { mutableStateOf(splitAtBreak(emptyMap(), 0, emptyMap())) }

    // Reruns whenever refreshVersion or appState.refreshKey changes, and reads the date and time
    // from appState at the start of each run.
    LaunchedEffect(refreshVersion.value, appState.refreshKey) {
        val date = appState.currentDateString
        val time = appState.currentTime
        val totals = withContext(Dispatchers.IO) {
            // A sales time that is not an integer is passed as 0.
            LedgerDataStore.clearCacheForDate(date, time.toIntOrNull() ?: 0)
            winningNumberState.value = WinningNumberStore.getWinningNumber(context, date, time)
            appState.getAggregatedNumbersForToday()
        }
        // Tut numbers are derived after the IO block, so they use the winning number just read.
        tutNumbersState.value = TutNumberUtils.calculateTutNumbers(winningNumberState.value)
        // The break amount and broker totals are looked up for the same sales time as the totals.
        tables.value = splitAtBreak(totals, SellerPrefs.getBreakAmount1ForTime(context, time), BrokerStore.getSubmittedTotals(time))
    }
    LaunchedEffect(shouldNavigateToBroker.value) {
        // The value is cleared before the activity starts, so the rerun keyed on the empty string
        // does nothing and each request opens AccountActivity once.
        if (shouldNavigateToBroker.value.isNotEmpty()) {
            shouldNavigateToBroker.value = ""
            context.startActivity(Intent(context, AccountActivity::class.java))
        }
    }
    val (leftTableData, rightTableData) = tables.value

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Break") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } }
        )
    }) { padding ->
        Row(Modifier.fillMaxSize().padding(padding).padding(8.dp)) {
            Column(Modifier.weight(1f).padding(end = 4.dp)) {
                // The left column holds the kept table, given the remaining height, above the
                // summary computed from it.
                BreakTable(leftTableData, winningNumberState.value, tutNumbersState.value, Modifier.weight(1f))
                OverviewSummary(leftTableData, appState, context, winningNumberState, tutNumbersState)
            }
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                BreakTable(rightTableData, winningNumberState.value, tutNumbersState.value, Modifier.weight(1f))
                // This total sums only the over rows, each of which is positive.
                FooterRow(label = "Total", value = rightTableData.sumOf { it.second }.toString())
                Button(
                    onClick = BrokerSubmitAction(rightTableData, appState, leftTableData, context, refreshVersion, shouldNavigateToBroker),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Send to broker") }
            }
        }
    }
}

@Composable
private fun BreakTable(items: List<Pair<String, Int>>, winNum: String, tutNums: List<String>, modifier: Modifier) {
    // The row content is built once from the whole list, and the LazyColumn asks it for each
    // index.
    val content = TableItemContent(items, winNum, tutNums)
    LazyColumn(modifier) {
        items(items.size) { index -> with(content) { invoke(index) } }
    }
}

@Composable
fun FooterRow(label: String, value: String, color: Color = Color.Unspecified) {
    // The label takes the free width, so the value sits at the right edge.
    Row(Modifier.fillMaxWidth().border(1.dp, Color.Black).padding(horizontal = 8.dp, vertical = 4.dp)) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(value, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** Posts the session's break totals to save_session_totals.php; failures are only logged. */
fun recordSessionTotals(
    sessionId: Int,
    adminId: Int,
    subTotal: Int,
    commission: Int,
    afterCommission: Int,
    payout: Int,
    tutPayout: Int,
    profitLoss: Int
) {
    try {
        // The connection blocks, so callers must run this off Android's main thread.
        val conn = URL("${BACKEND_URL}save_session_totals.php").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Every value is an integer, so the form body needs no URL encoding.
        val postData = "session_id=$sessionId&admin_id=$adminId&sub_total=$subTotal&commission=$commission" +
            "&after_commission=$afterCommission&payout=$payout&tut_payout=$tutPayout&profit_loss=$profitLoss"
        conn.outputStream.use { it.write(postData.toByteArray()) }
        // Reading the response code completes the request, but the code is not checked, so any
        // status counts as done.
        conn.responseCode
        conn.disconnect()
    } catch (e: Exception) {
        // Any failure, including a network error, is logged under the OverviewScreen tag and not
        // rethrown.
        android.util.Log.e("OverviewScreen", "Save session totals error: ${e.message}")
    }
}
