/*
 * When invoked with a non-empty right table, this picks the first unused numbered broker name and
 * registers that broker in BrokerStore. It records the right-table rows as that broker's
 * submission for appState's current date and time, and saves the left-table rows as a break
 * snapshot keyed by the same date and time. Then it bumps refreshVersion, shows a toast and sets
 * shouldNavigateToBroker to the new name. With an empty right table it only shows a toast.
 */
package com.synerel.two_d_admin.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BreakSnapshotStore
import com.synerel.two_d_admin.store.BrokerStore

internal class BrokerSubmitAction(
    private val rightTableData: List<Pair<String, Int>>,
    private val appState: AppState,
    private val leftTableData: List<Pair<String, Int>>,
    private val context: Context,
    private val refreshVersion: MutableState<Int>,
    private val shouldNavigateToBroker: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // 1. Check if there is data to submit
        if (rightTableData.isNotEmpty()) {
            // 2. Auto-generate a unique Broker Name
            val existingBrokers = BrokerStore.getBrokers()
            // The counter starts at 1 and climbs until the name is absent from the existing list.
            // For example, if names ending in 1 and 2 already exist, the new broker gets 3.
            var counter = 1
            var newBrokerName = "တင်ကွက် $counter"
            while (existingBrokers.contains(newBrokerName)) {
                counter++
                newBrokerName = "တင်ကွက် $counter"
            }

            BrokerStore.getSubmittedTotals(appState.currentTime)

            // 3. Save to BrokerStore
            BrokerStore.addBroker(newBrokerName)
            BrokerStore.addSubmission(
                brokerName = newBrokerName,
                date = appState.currentDateString,
                time = appState.currentTime,
                data = rightTableData
            )

            // 4. Save Break Snapshot
            BreakSnapshotStore.save(
                context = context,
                dateString = appState.currentDateString,
                salesTimeId = appState.currentTime,
                extractedAllData = leftTableData,
                afterBrokerBalances = emptyList()
            )

            // 5. Force UI refresh for Totals
            refreshVersion.value += 1

            // 6. Show success message
            Toast.makeText(context, "$newBrokerName သို့ စာရင်းပို့ပြီးပါပြီ", Toast.LENGTH_SHORT).show()

            // 7. Trigger navigation to the new broker
            shouldNavigateToBroker.value = newBrokerName

        } else {
            // Nothing is written to either store in this branch, and the navigation and refresh
            // states stay untouched.
            Toast.makeText(context, "တင်ရန် စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
        }
    }
}
