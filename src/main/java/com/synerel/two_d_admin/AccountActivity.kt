/*
 * Shows the accounts screen through AccountActivityContent and offers a dialog that edits the
 * break amount stored for the current sales time. The field starts with the stored amount and
 * accepts number input.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.SellerPrefs

/** The brokers' accounts; its settings action sets the break amount of the current sales time. */
class AccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AccountActivityContent(this).Content() }
    }

    fun accountSettingsClick(activity: AccountActivity) {
        // The time id is captured once, so the value shown and the value saved belong to the same
        // sales time even if the dashboard's time changes while the dialog is open.
        val time = AppState().currentTime
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(SellerPrefs.getBreakAmount1ForTime(activity, time).toString())
        }
        // Cancel, or text that doesn't parse as an Int (empty, or beyond Int range), leaves the
        // stored amount unchanged.
        AlertDialog.Builder(activity)
            .setTitle("Break amount")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                input.text.toString().toIntOrNull()?.let { SellerPrefs.setBreakAmount1ForTime(activity, time, it) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
