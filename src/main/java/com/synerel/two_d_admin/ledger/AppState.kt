package com.synerel.two_d_admin.ledger

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.synerel.two_d_admin.store.LedgerDataStore
import com.synerel.two_d_admin.store.SellerPrefs

/** One agent's list for a date and sales time: the agent's username and (number, amount) items. */
data class AgentList(
    val customerName: String,
    val date: String,
    val time: String,
    val items: List<Pair<String, Int>>
)

/**
 * Shared state of the ledger and break screens. The date and sales time are the dashboard's
 * (AdminPrefs), read afresh on each access.
 */
class AppState {
    /**
     * Bumping this key is the signal for observers to reload; only notifyDataChanged changes it.
     */
    var refreshKey by mutableStateOf(0)
        private set
    var allLists by mutableStateOf<List<AgentList>>(emptyList())

    /**
     * Both getters throw if setAppContext has not run yet.
     */
    val currentDateString: String get() = SellerPrefs.getSelectedDate(appContext!!)
    val currentTime: String get() = SellerPrefs.getCurrentSalesTimeId(appContext!!)

    fun notifyDataChanged() {
        refreshKey++
    }

    suspend fun getAggregatedNumbersForToday(): Map<String, Int> =
        LedgerDataStore.fetchAggregatedNumbers(appContext!!, currentDateString, currentTime.toIntOrNull() ?: 0)

    companion object {
        // Only the application context is kept, so no activity leaks.
        @SuppressLint("StaticFieldLeak")
        var appContext: Context? = null
            private set

        fun setAppContext(context: Context) {
            // Only the application context is stored, even when an activity is passed.
            appContext = context.applicationContext
        }
    }
}
