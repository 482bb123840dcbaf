package com.synerel.two_d_admin.ledger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.synerel.two_d_admin.BACKEND_URL
import com.synerel.two_d_admin.store.LedgerDataStore
import com.synerel.two_d_admin.ui.TableItemContent
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// The PayoutScreen's data loading and the parts of its top bar, filter and list.

/**
 * Drops the cached totals of the current date and time, fetches them again and refreshes the
 * agents' lists in appState; returns the (number, amount) totals.
 */
suspend fun loadNewData(appState: AppState, context: Context): List<Pair<String, Int>> {
    // The date and time are read once, so the totals and every list share them even if the
    // preferences change during the fetch.
    val date = appState.currentDateString
    val time = appState.currentTime
    // A time that is not numeric becomes session 0, as in getAggregatedNumbersForToday.
    val sessionId = time.toIntOrNull() ?: 0
    // The cache is cleared first so that the next fetch goes to the backend.
    LedgerDataStore.clearCacheForDate(date, sessionId)
    val totals = appState.getAggregatedNumbersForToday()
    // The lists are fetched one agent after another, one request each.
    appState.allLists = LedgerDataStore.fetchAllUsers(context, date, sessionId).map { (id, name) ->
        AgentList(name, date, time, LedgerDataStore.fetchUserNumbers(context, id, date, sessionId).toList())
    }
    return totals.toList()
}

/** The newest winning number of the sales time, or "" when there is none or the request fails. */
fun fetchWinningNumber(salesTimeId: String): String {
    try {
        // salesTimeId goes into the query without encoding.
        val conn = URL("${BACKEND_URL}get_winning_numbers.php?session_id=$salesTimeId").openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        // A non-200 code leaves the body null, which gives "".
        val body = if (conn.responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else null
        conn.disconnect()
        val json = body?.let { JSONObject(it) }
        val data = json?.optJSONObject("data")
        // A status other than "success", or a missing data object, falls through to "".
        if (json?.optString("status") == "success" && data != null) return data.optString("number", "")
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return ""
}

@Composable
fun payoutScreenTitle() {
    Text("Ledger")
}

@Composable
fun payoutScreenNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

/** Sort toggle, copy of the shown list with its total, and the profit estimator. */
@Composable
fun payoutScreenActions(
    sortByAmount: MutableState<Boolean>,
    context: Context,
    filteredData: List<Pair<String, Int>>,
    totalAmount: Int,
    onEstimatorClick: () -> Unit
) {
    IconButton(onClick = { writeSortByAmount(sortByAmount, !readSortByAmount(sortByAmount)) }) {
        Icon(Icons.Filled.List, contentDescription = "Sort")
    }
    // Only the filtered rows are copied, one "number=amount" per line, then the total that was
    // passed in; for example "123=500\nTotal=500".
    IconButton(onClick = {
        val text = filteredData.joinToString("\n") { "${it.first}=${it.second}" } + "\nTotal=$totalAmount"
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Ledger", text))
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }) {
        Icon(Icons.Filled.Share, contentDescription = "Copy")
    }
    IconButton(onClick = onEstimatorClick) {
        Icon(Icons.Filled.Info, contentDescription = "Estimator")
    }
}

fun numberFilterChangeHandler(numberFilter: MutableState<String>): (String) -> Unit =
    { writeNumberFilter(numberFilter, it) }

@Composable
fun payoutScreenFilterLabel() {
    Text("Number")
}

/** One row, drawn like the break tables (winning and tut highlights); a tap opens its detail. */
@Composable
fun LazyItemScope.payoutListItem(
    num: String,
    amt: Int,
    winningNumber: String,
    tutNumbers: Set<String>,
    onNumberClick: (String) -> Unit
) {
    Box(Modifier.clickable { onNumberClick(num) }) {
        // The row is drawn as a one-item table at index 0.
        with(TableItemContent(listOf(num to amt), winningNumber, tutNumbers.toList())) { invoke(0) }
    }
}
