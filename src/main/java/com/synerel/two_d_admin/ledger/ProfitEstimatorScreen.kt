/*
 * Shows, for the current sales time, what each bet number would yield if it alone won. Today's bet
 * totals come from appState and are fetched again whenever its refresh key, date string or time
 * changes. They then pass through chained remembered steps: total sale, commission, sale after
 * commission, then one profit-or-loss row per number. The commission rate and payout multiplier
 * come from the SalesTimeStore entry whose id matches the one stored in SellerPrefs. The rows fill
 * a striped table, and below it two footers add up the positive results and the negative ones.
 */
package com.synerel.two_d_admin.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.SellerPrefs

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfitEstimatorScreen(
    appState: AppState,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    SellerPrefs.getSelectedDate(context)
    val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    // Remembered without keys, so the list is loaded once while this screen stays in the
    // composition; store changes made meanwhile are not picked up.
    val salesTimes = remember { SalesTimeStore.getSalesTimes(context) }
    // Null when no stored sales time has the current id, which makes the 10.0 and 80 defaults
    // below apply.
    val currentSales = salesTimes.firstOrNull { it.id == currentSalesTimeId }

    // Defaults used when no sales time matches the current one
    val commissionPercentage = currentSales?.commission ?: 10.0
    val payoutMultiplier = currentSales?.multiplier ?: 80

    // Holds pairs of bet number and total amount. It is empty until the effect first runs, so the
    // first frame shows no rows and both sums as 0.
    var aggregatedNumbers by remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    // A change to any key cancels the running block and starts it again. The ascending sort here
    // is later replaced by the descending sort of the rows.
    LaunchedEffect(appState.refreshKey, appState.currentDateString, appState.currentTime) {
        aggregatedNumbers = appState.getAggregatedNumbersForToday().entries.map { it.toPair() }.sortedBy { it.second }
    }

    val totalSale = remember(aggregatedNumbers) {
        aggregatedNumbers.sumOf { it.second }
    }

    // The cast truncates toward zero. For example, a sale of 1055 at 10.0 percent gives 105.5,
    // which is kept as 105.
    val totalCommission = remember(totalSale, commissionPercentage) {
        (totalSale.toDouble() * commissionPercentage / 100.0).toInt()
    }

    val totalSaleAfterCommission = remember(totalSale, totalCommission) {
        totalSale - totalCommission
    }

    // (number, saleAmount, profit) for "အရှုံး/အမြတ်" with the formula:
    // amountAfterCommission - (betAmount * multiplier)
    val profitOrLossRows = remember(aggregatedNumbers, commissionPercentage, payoutMultiplier, totalSaleAfterCommission) {
        // Worked example: a total sale of 1000 at 10 percent leaves 900. A number with 20 bet pays
        // 20 × 80 = 1600, so its row shows 900 − 1600 = −700. A number with 10 bet pays 800, so
        // its row shows +100. Amounts of zero or less get no row.
        aggregatedNumbers
            .filter { (_, amount) -> amount > 0 }
            .map { (number, amount) ->
                val potentialPayout = amount * payoutMultiplier
                val profit = totalSaleAfterCommission - potentialPayout
                Triple(number, amount, profit)
            }
            .sortedByDescending { (_, amount, _) -> amount } // show highest bets first
    }

    // Not remembered, so both sums are recomputed on every recomposition. Rows with a result of
    // exactly 0 count in neither sum. lossSum is 0 or negative and is shown with its minus sign.
    val profitSum = profitOrLossRows.filter { it.third > 0 }.sumOf { it.third }
    val lossSum = profitOrLossRows.filter { it.third < 0 }.sumOf { it.third }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profit Estimator") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            // Each header cell has weight 1f like the data cells, so the three column headers line
            // up with the row values.
            Row(modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF192A56))
                .padding(vertical = 8.dp)) {
                Text("ဂဏန်း", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("ပမာဏ", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("အရှုံး/အမြတ်", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            // The weight makes the list fill only the height left over, which keeps the footer
            // sums visible below it.
            LazyColumn(
                modifier = Modifier.weight(1f)
            ) {
                // The index follows the descending amount order, so the stripes alternate in
                // display order.
                itemsIndexed(profitOrLossRows) { index, (number, amount, profit) ->
                    val backgroundColor = if (index % 2 == 0) Color(0xFFF1F8E9) else Color(0xFFE8F5E9)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(backgroundColor)
                            .padding(vertical = 12.dp)
                    ) {
                        Text(text = number, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                        Text(text = amount.toString(), modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                        Text(
                            text = profit.toString(),
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            color = if (profit >= 0) Color(0xFF2E7D32) else Color(0xFFC62828),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Row(modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF176)).padding(8.dp)) {
                    Text(text = "အမြတ် = $profitSum", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                }
                Row(modifier = Modifier.fillMaxWidth().background(Color(0xFFFFCDD2)).padding(8.dp)) {
                    Text(text = "အရှုံး = $lossSum", modifier = Modifier.weight(1f), color = Color(0xFFD32F2F), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
