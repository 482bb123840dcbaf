/*
 * Computes and shows a ledger summary for the selected sales time: the total of the left table's
 * amounts, the net after commission, the payouts for the winning number and its TUT numbers, and
 * the resulting profit or loss. Rates come from the SalesTimeStore entry whose id matches
 * appState.currentTime. Every figure is recomputed from leftTableData and the two states on each
 * recomposition. Two buttons follow: one copies the table to the clipboard, and the other uses the
 * handler built by SaveBreakDataAction.
 */
package com.synerel.two_d_admin.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.SalesTimeStore

/**
 * Each row of leftTableData pairs a number key with its amount, and keys are matched to the
 * winning and TUT values by exact string equality.
 */
@Composable
internal fun OverviewSummary(
    leftTableData: List<Pair<String, Int>>,
    appState: AppState,
    context: Context,
    winningNumberState: MutableState<String>,
    tutNumbersState: MutableState<List<String>>
) {
    Column {
        // totalSum
        val totalSum = leftTableData.sumOf { it.second }
        // Commission
        val salesTimes = SalesTimeStore.getSalesTimes(context)
        // If no sales time has a matching id, commission, multiplier and TUT ratio all fall back
        // to 0, so the net equals the total and both payouts are 0.
        val currentSalesTime = salesTimes.find { it.id == appState.currentTime }
        val commissionRate = currentSalesTime?.commission?.toInt() ?: 0
        // Integer division truncates, so a total of 1055 at 10% gives 10550 / 100 = 105.
        val commissionAmount = (totalSum * commissionRate) / 100
        // Net Total
        val netTotal = totalSum - commissionAmount
        // Get D ratio
        val dRatio = currentSalesTime?.multiplier ?: 0
        // Get TUT ratio
        val tutRatio = currentSalesTime?.tutRatio ?: 0
        // D
        val dAmount = if (winningNumberState.value.isNotBlank()) {
            // Only the first row with a matching key is used, and a missing key gives 0. For
            // example, 50 on "25" with a multiplier of 80 pays 4000.
            val dNumberTotal = leftTableData.find { it.first == winningNumberState.value }?.second ?: 0
            dNumberTotal * dRatio
        } else 0
        // TUT
        val tutAmount = if (winningNumberState.value.isNotBlank()) {
            // This runs only when a winning number is set, even though it reads the TUT list.
            // Every row whose key is in that list adds its amount before the ratio is applied.
            val tutSum = leftTableData.filter { tutNumbersState.value.contains(it.first) }.sumOf { it.second }
            tutSum * tutRatio
        } else 0
        // D + TUT
        val dPlusTut = dAmount + tutAmount
        // Result
        val result = netTotal - dPlusTut
        // UI
        FooterRow(label = "စုစုပေါင်း", value = totalSum.toString())
        FooterRow(label = "\u1000\u1031\u102c\u103a\u1014\u102f\u1010\u103a", value = netTotal.toString())
        FooterRow(label = "ဒဲ့", value = dAmount.toString(), color = Color(0xFFD32F2F))
        FooterRow(label = "တွတ်", value = tutAmount.toString(), color = Color(0xFFD32F2F))
        // Profit/Loss
        val isProfit = result >= 0
        // A result of zero counts as profit. With a total of 1050, a 10% commission (net 945) and
        // a D payout of 4000, the result is -3055, so the red label is shown with 3055.
        val (profitLabel, profitColor) = if (isProfit) {
            "အမြတ်" to Color(0xFF2E7D32) // Green
        } else {
            "အရှုံး" to Color(0xFFD32F2F) // Red
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Color.Black)
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(
                text = profitLabel,
                modifier = Modifier.weight(1f),
                color = profitColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // The label and color carry the sign, so only the magnitude is printed.
            Text(
                text = kotlin.math.abs(result).toString(),
                modifier = Modifier.weight(1f),
                color = profitColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
        }
        // Action buttons
        Spacer(modifier = Modifier.height(8.dp))
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Puts one "key=amount" line per row, such as "25=50" and then "07=100", on the
                // clipboard as plain text, then shows a short toast.
                Button(
                    onClick = {
                        val dataString = leftTableData.joinToString("\n") { "${it.first}=${it.second}" }
                        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        val clip = android.content.ClipData.newPlainText("Two D Data", dataString)
                        clipboard.setPrimaryClip(clip)
                        android.widget.Toast.makeText(context, "Data Saved", android.widget.Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E88E5)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    content = { Text("Copy") }
                )
                // Saves the break result of the left table.
                Button(
                    onClick = SaveBreakDataAction(leftTableData, context, appState, winningNumberState, tutNumbersState),
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26A69A)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    content = { Text("Save") }
                )
            }
        }
    }
}
