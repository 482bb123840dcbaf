package com.synerel.two_d_admin.store

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SellerPrefs: Utility for storing seller info in SharedPreferences.
 */
object SellerPrefs {
    /**
     * The date and sales time are the dashboard's (AdminPrefs): the picked date, else today; the
     * selected time id as text, else an empty string. The other getters return an empty string
     * when the key is absent, never null.
     */
    fun getSelectedDate(context: Context): String {
        val prefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        return prefs.getString("selected_date", null) ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    fun getCurrentSalesTimeId(context: Context): String {
        val prefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        return if (prefs.contains("selected_time_id")) prefs.getInt("selected_time_id", 0).toString() else ""
    }

    fun getMorningResult(context: Context): String {
        val prefs = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)
        return prefs.getString("morning_result", "") ?: ""
    }

    fun getEveningResult(context: Context): String {
        val prefs = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)
        return prefs.getString("evening_result", "") ?: ""
    }

    /**
     * The amount is stored per time id, so "break_amount_1_time_5" belongs only to id "5"; unset
     * ids read as 0.
     */
    fun getBreakAmount1ForTime(context: Context, timeId: String): Int {
        val prefs = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)
        return prefs.getInt("break_amount_1_time_$timeId", 0)
    }

    fun setBreakAmount1ForTime(context: Context, timeId: String, amount: Int) {
        val prefs = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)
        // apply() writes asynchronously, though a read through the same preferences object sees
        // the new value at once.
        prefs.edit().putInt("break_amount_1_time_$timeId", amount).apply()
    }
}
