/*
 * When invoked with a non-empty left table, this computes the subtotal, commission, winning and
 * tut payouts, and profit/loss from the SalesTimeStore entry whose id equals appState.currentTime.
 * It stores the profit/loss in the "BreakData" preferences under a date_session key and logs it.
 * It then passes all the totals to recordSessionTotals on an IO coroutine. An empty table only
 * produces a toast.
 */
package com.synerel.two_d_admin.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.SalesTimeStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class SaveBreakDataAction(
    private val leftTableData: List<Pair<String, Int>>,
    private val context: Context,
    private val appState: AppState,
    private val winningNumber: MutableState<String>,
    private val tutNumbers: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        if (leftTableData.isNotEmpty()) {
            // 1. Get or create SharedPreferences for "BreakData"
            val prefs = context.getSharedPreferences("BreakData", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            // 2. ကိန်းတွေကို ပေါင်းစပ်ပြီး Subtotal ရှာတွက်မယ်
            val subTotal = leftTableData.sumOf { it.second }

            // 3. ကမရှင်နဲ့ အသားတင် ရှာတွက်မယ်
            val selectedSalesTimeId = appState.currentTime
            val salesTimes = SalesTimeStore.getSalesTimes(context)
            val selectedSalesTime = salesTimes.find { it.id == selectedSalesTimeId }
            // The commission is truncated to an Int. If no sales time matches, the rate becomes 0,
            // so no commission is taken and the multiplier and tut ratio also fall to 0.
            val commissionRate = selectedSalesTime?.commission?.toInt() ?: 0
            // Integer division rounds toward zero. For example, a subtotal of 1050 at rate 15
            // gives 15750 / 100 = 157, leaving 893 after commission.
            val commissionAmount = (subTotal * commissionRate / 100)
            val afterCommission = subTotal - commissionAmount

            // 4. ထီပေါက်ကိန်း ပါမပါ စစ်ဆေးပြီး ငွေပေးရမယ့် စာရင်းကို ရှာတွက်မယ်
            val multiplier = selectedSalesTime?.multiplier ?: 0
            // Only the first row whose number equals the winning number is paid. A blank winning
            // number means no payout.
            val payoutAmount = if (winningNumber.value.isNotBlank()) {
                leftTableData.find { it.first == winningNumber.value }?.second?.times(multiplier) ?: 0
            } else {
                0
            }
            val tutPayout = if (winningNumber.value.isNotBlank()) {
                val tuts = tutNumbers.value
                // Every row whose number appears in tutNumbers is summed and then multiplied by
                // tutRatio. For example, rows of 200 and 300 at ratio 2 give 1000. This is counted
                // only when a winning number is set.
                leftTableData.filter { it.first in tuts }.sumOf { it.second }.times(selectedSalesTime?.tutRatio ?: 0)
            } else 0

            // 5. Calculate profit/loss
            val profitLoss = afterCommission - (payoutAmount + tutPayout)

            // Assume sessionId is based on selectedSalesTimeId
            val sessionId = selectedSalesTimeId.ifEmpty { 
                // An empty current time falls back to the first stored sales time's id, or "1" if
                // none exist.
                SalesTimeStore.getSalesTimes(context).firstOrNull()?.id ?: "1"
            }
            // A non-numeric session id is treated as 1 for the background record, while the
            // preference key keeps the string form.
            val sessionIdInt = sessionId.toIntOrNull() ?: 1
            // 6. Save to SharedPreferences with keys
            val dateString = appState.currentDateString
            // Saving again for the same date and session overwrites the earlier profit/loss.
            editor.putInt("${dateString}_$sessionId", profitLoss)
            editor.apply()
            Log.d("OverviewScreen", "SAVE: key=${dateString}_$sessionId, profitLoss=$profitLoss, sessionId=$sessionId, sessionIdInt=$sessionIdInt")

            // 7. Fire-and-forget async save of the session totals
            if (sessionIdInt > 0) {
                // This defaults to 0 when no admin id has been stored.
                val adminId = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).getInt("admin_id", 0)
                // The coroutine is not bound to any screen lifecycle. The success toast below
                // shows without waiting for this call or checking its outcome.
                GlobalScope.launch(Dispatchers.IO) {
                    recordSessionTotals(sessionIdInt, adminId, subTotal, commissionAmount, afterCommission, payoutAmount, tutPayout, profitLoss)
                }
            }

            // 8. Show success Toast message
            Toast.makeText(context, "ဘရိတ်စာရင်း သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()

        } else {
            Toast.makeText(context, "သိမ်းရန် စာရင်းမရှိပါ", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
