package com.synerel.two_d_admin.store

import android.content.Context
import org.json.JSONObject

/** Keeps a JSON snapshot of the break tables per date and sales time in the "break_snapshots" preferences. */
object BreakSnapshotStore {
    fun save(
        context: Context,
        dateString: String,
        salesTimeId: String,
        extractedAllData: List<Pair<String, Int>>,
        afterBrokerBalances: List<Pair<String, Int>>
    ) {
        // A number listed twice keeps only its last amount, because JSONObject.put replaces any
        // earlier value under the same key.
        fun toJson(rows: List<Pair<String, Int>>) = JSONObject().apply { rows.forEach { put(it.first, it.second) } }
        val snapshot = JSONObject()
            .put("all", toJson(extractedAllData))
            .put("after_broker", toJson(afterBrokerBalances))
            .put("saved_at", System.currentTimeMillis())
        // The key is the date and sales time id joined by "_", so saving again for the same pair
        // replaces the earlier snapshot.
        context.getSharedPreferences("break_snapshots", Context.MODE_PRIVATE).edit()
            .putString("${dateString}_$salesTimeId", snapshot.toString()).apply()
    }
}
