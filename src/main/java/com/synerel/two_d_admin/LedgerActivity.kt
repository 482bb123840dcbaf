/*
 * Hosts the ledger's payout list and switches in place to a number's detail or the profit
 * estimator, sharing one AppState among all three. setAppContext runs before AppState is built
 * because its date and time getters read through the stored context.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.ledger.NumberDetailScreen
import com.synerel.two_d_admin.ledger.PayoutScreen
import com.synerel.two_d_admin.ledger.ProfitEstimatorScreen

/** Hosts the payout list, and from it a number's detail and the profit estimator. */
class LedgerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppState.setAppContext(applicationContext)
        val appState = AppState()
        setContent {
            // The when below checks detailNumber before showEstimator, so a selected number's
            // detail is shown if both are set.
            var detailNumber by remember { mutableStateOf<String?>(null) }
            var showEstimator by remember { mutableStateOf(false) }
            // System back closes a detail or the estimator and returns to the list. On the list
            // itself the handler is disabled, so back leaves the activity.
            BackHandler(detailNumber != null || showEstimator) { detailNumber = null; showEstimator = false }
            val number = detailNumber
            when {
                number != null -> NumberDetailScreen(appState, number) { detailNumber = null }
                showEstimator -> ProfitEstimatorScreen(appState) { showEstimator = false }
                else -> PayoutScreen(appState, { finish() }, { detailNumber = it }, { showEstimator = true })
            }
        }
    }
}
