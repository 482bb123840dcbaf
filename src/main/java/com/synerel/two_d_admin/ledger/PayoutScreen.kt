/*
 * Shows the amount bet on each number for one date and session, and builds several lists from one
 * loaded set of data. One effect loads (number, amount) pairs on the IO dispatcher whenever
 * AppState's refresh key, date or time changes. A second effect calls notifyDataChanged every ten
 * seconds. A third effect fetches the winning number and derives a set of tut numbers from it. The
 * loaded data flows from aggregatedData into sortedData, then filteredData, then displayData.
 * While a winning number exists, displayData holds only the winning and tut rows. The footer and
 * the top-bar actions always work from filteredData.
 */
package com.synerel.two_d_admin.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onNumberClick is handed to every list row and onEstimatorClick to the top-bar actions. The date,
 * session id and session name come only from the AdminPrefs store, not from AppState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayoutScreen(appState: AppState, onBack: () -> Unit, onNumberClick: (String) -> Unit, onEstimatorClick: () -> Unit) {
    // true sorts by amount, highest first; false sorts by number text.
    val sortByAmount = remember { mutableStateOf(true) }
    val numberFilter = remember { mutableStateOf("") }
    val context = androidx.compose.ui.platform.LocalContext.current

    // Read date, session ID and session name from AdminPrefs
    val adminPrefs = context.getSharedPreferences("AdminPrefs", android.content.Context.MODE_PRIVATE)
    // These reads are not remembered and run on every recomposition. When no date is stored,
    // today's date in yyyy-MM-dd is used.
    val selectedDate = adminPrefs.getString("selected_date", null) ?: java.text.SimpleDateFormat(
        "yyyy-MM-dd",
        java.util.Locale.getDefault()
    ).format(java.util.Date())
    // A missing id reads as 0, so salesTimeId becomes "0".
    val salesTimeId = adminPrefs.getInt("selected_time_id", 0).toString()
    val salesTimeName = adminPrefs.getString("selected_time_str", "") ?: ""

    // These log lines repeat on every recomposition.
    android.util.Log.d("PayoutScreen", "=== AdminPrefs Values ===")
    android.util.Log.d("PayoutScreen", "selectedDate: '$selectedDate'")
    android.util.Log.d("PayoutScreen", "salesTimeId: '$salesTimeId'")
    android.util.Log.d("PayoutScreen", "salesTimeName: '$salesTimeName'")

    // Format date for display (yyyy-MM-dd -> dd-MM-yyyy)
    val formattedDate = remember(selectedDate) {
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.getDefault())
            val date = inputFormat.parse(selectedDate)
            date?.let { outputFormat.format(it) } ?: selectedDate
        } catch (e: Exception) {
            selectedDate
        }
    }

    // Payout data and its loading state
    val aggregatedData = remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    // isLoading covers only the first load, when nothing is shown yet. isRefreshing covers later
    // loads, which keep the old rows visible.
    val isLoading = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }

    // Load data and update MutableState
    LaunchedEffect(appState.refreshKey, appState.currentDateString, appState.currentTime) {
        // Short delay before a background refresh
        if (aggregatedData.value.isNotEmpty()) {
            // A key change cancels the running effect. During the 500 ms wait, several quick
            // refreshes therefore collapse into a single load.
            kotlinx.coroutines.delay(500)
        }

        // Don't show loading on background refresh
        if (aggregatedData.value.isEmpty()) {
            isLoading.value = true
        } else {
            isRefreshing.value = true
        }

        // The load runs off the main thread. If the effect is cancelled first, the three state
        // writes below are skipped and the next run makes them.
        val newData = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            loadNewData(appState, context)
        }
        aggregatedData.value = newData
        isLoading.value = false
        isRefreshing.value = false
    }

    // Ask for fresh data every 10 seconds
    LaunchedEffect(Unit) {
        // The loop ends only when the screen leaves composition and Compose cancels this
        // coroutine.
        while (true) {
            kotlinx.coroutines.delay(10000) // 10 seconds
            appState.notifyDataChanged()
        }
    }

    // Sort and filter data for display
    val sortedData = remember(aggregatedData.value, sortByAmount.value) {
        // Number order compares strings character by character, so "100" sorts before "20".
        if (sortByAmount.value) {
            aggregatedData.value.sortedByDescending { it.second }
        } else {
            aggregatedData.value.sortedBy { it.first }
        }
    }

    val filteredData = remember(sortedData, numberFilter.value) {
        // With a blank filter, only zero amounts are dropped. With a filter, numbers must start
        // with it ("1" keeps "12" and "15" but not "21"), and the result is re-sorted by amount
        // whatever sortByAmount says.
        if (numberFilter.value.isBlank()) {
            sortedData.filter { it.second > 0 } // Show only non-zero bets
        } else {
            sortedData.filter {
                it.first.startsWith(numberFilter.value) && it.second > 0
            }.sortedByDescending { it.second } // Sort filtered results by amount (highest first)
        }
    }

    // Get winning number and tut numbers
    val winningNumber = remember { mutableStateOf("") }
    val tutNumbers = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Use a counter that increments every time this screen is shown
    val refreshCounter = remember { mutableStateOf(0) }

    // Increment counter every time PayoutScreen appears
    androidx.compose.runtime.DisposableEffect(Unit) {
        // DisposableEffect(Unit) runs this body once when the screen enters composition; its
        // onDispose does nothing. The new counter value is a key of the winning-number effect
        // below.
        refreshCounter.value++
        onDispose { }
    }

    // Reload the winning number whenever the session, refresh key or counter changes
    LaunchedEffect(salesTimeId, appState.refreshKey, refreshCounter.value) {
        android.util.Log.d("PayoutScreen", "=== Fetching winning number: ALL DAY, sessionId=$salesTimeId, refreshCounter=${refreshCounter.value} ===")
        // The fetch runs on the IO dispatcher and is repeated whenever the session id, the refresh
        // key or the counter changes.
        val winning = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            fetchWinningNumber(salesTimeId) // Fetch all day results
        }

        android.util.Log.d("PayoutScreen", "Setting winning number: '$winning'")
        winningNumber.value = winning

        // Tut numbers: permutations and neighbours of the winning number
        tutNumbers.value = if (winning.isNotBlank()) {
            android.util.Log.d("PayoutScreen", "Calculating tut numbers for: '$winning'")
            val tuts = mutableSetOf<String>()
            if (winning.length == 3) {
                // Add permutations
                val perms = calculatePermutations(winning.toList()).map { it.joinToString("") }
                tuts.addAll(perms)

                // Add neighbors (winning - 1 and winning + 1)
                try {
                    // Neighbours are padded to three digits: "010" adds "009" and "011", "000"
                    // adds only "001", and "999" adds only "998". A non-numeric result throws
                    // here, and the permutations already added are kept.
                    val winningNum = winning.toInt()
                    if (winningNum > 0) {
                        val prevNum = winningNum - 1
                        tuts.add(String.format("%03d", prevNum))
                    }
                    if (winningNum < 999) {
                        val nextNum = winningNum + 1
                        tuts.add(String.format("%03d", nextNum))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Remove the winning number itself from tuts
                tuts.remove(winning)
            }
            android.util.Log.d("PayoutScreen", "Tut numbers calculated: ${tuts.size} numbers")
            tuts
        } else {
            android.util.Log.d("PayoutScreen", "No winning number, tut numbers empty")
            emptySet()
        }
    }

    // Winning and tut numbers when a result exists, otherwise the filtered list
    val displayData = remember(filteredData, winningNumber.value, tutNumbers.value, aggregatedData.value) {
        android.util.Log.d("PayoutScreen", "=== displayData calculation ===")
        android.util.Log.d("PayoutScreen", "winningNumber: '${winningNumber.value}'")
        android.util.Log.d("PayoutScreen", "tutNumbers: ${tutNumbers.value.size} items: ${tutNumbers.value}")

        if (winningNumber.value.isNotBlank()) {
            // Show winning + tut numbers from aggregated data
            val winning = winningNumber.value
            val relevantNumbers = mutableListOf<Pair<String, Int>>()

            // Find winning number's amount
            val winningAmount = aggregatedData.value.find { it.first == winning }?.second ?: 0
            relevantNumbers.add(Pair(winning, winningAmount))

            // Find tut numbers' amounts
            tutNumbers.value.forEach { tutNum ->
                val amount = aggregatedData.value.find { it.first == tutNum }?.second ?: 0
                relevantNumbers.add(Pair(tutNum, amount))
            }

            // Sort: winning first, then tuts sorted by number
            val sorted = relevantNumbers.sortedWith(compareBy(
                { if (it.first == winning) 0 else 1 }, // Winning first
                { if (it.first.length == 1) "0${it.first}" else it.first },
                { -it.second } // Then by amount desc
            ))

            android.util.Log.d("PayoutScreen", "Showing ${sorted.size} numbers (winning + tut only)")
            sorted
        } else {
            android.util.Log.d("PayoutScreen", "No winning number, showing all ${filteredData.size} items")
            filteredData // No winning number, show filtered data
        }
    }

    // Calculate totals (memoize to prevent recalculation on every recomposition)
    val totalAmount = remember(filteredData) {
        filteredData.sumOf { it.second }
    }

    // The actions get the sort state itself, so toggling it there re-sorts the data here.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { payoutScreenTitle() },
                navigationIcon = { payoutScreenNavigationIcon(onBack) },
                actions = { payoutScreenActions(sortByAmount, context, filteredData, totalAmount, onEstimatorClick) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        containerColor = Color(0xFFF5F6FA)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // Date header and number filter
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFDCDDE1))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "\u1014\u1031\u1037\u1005\u103d\u1032 : $formattedDate ($salesTimeName)",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold
                )
                // Every edit goes through the handler built from numberFilter, and filteredData is
                // recomputed whenever numberFilter.value changes.
                OutlinedTextField(
                    value = numberFilter.value,
                    onValueChange = numberFilterChangeHandler(numberFilter),
                    modifier = Modifier.weight(0.5f),
                    label = { payoutScreenFilterLabel() },
                    singleLine = true
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Two weight-1f titles line up with the two columns drawn by each row.
                Text("\u1002\u100f\u1014\u103a\u1038\u1019\u103b\u102c\u1038", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("\u1015\u1019\u102c\u100f", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            // Show refreshing indicator
            if (isRefreshing.value) {
                // The thin bar shows only during a background refresh; the list stays on screen
                // under it.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF4CD137)
                )
            }

            // Lazy Loading List
            if (isLoading.value) {
                // The spinner replaces the list until the first load finishes.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    androidx.compose.material3.CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f)
                ) {
                    // LazyColumn needs every key to be unique, so each number may appear only once
                    // in displayData.
                    itemsIndexed(
                        items = displayData,
                        key = { _, item -> item.first } // Use card number as key
                    ) { index, (num, amt) ->
                        payoutListItem(num, amt, winningNumber.value, tutNumbers.value, onNumberClick)
                    }
                }
            }

            // Footer
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Count and total both come from filteredData, matching what the top-bar actions
                // receive.
                Text("\u1021\u1000\u103d\u1000\u103a\u101b\u1031: ${filteredData.size}", modifier = Modifier.padding(start = 16.dp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038: $totalAmount", modifier = Modifier.padding(end = 16.dp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
