/*
 * Builds the account screen's Compose content: it makes an AppState, passes the activity's
 * application context to AppState, and shows SettingsScreen with a remembered callback that calls
 * the activity's accountSettingsClick with the activity itself.
 */
package com.synerel.two_d_admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.synerel.two_d_admin.accounts.SettingsScreen
import com.synerel.two_d_admin.ledger.AppState

class AccountActivityContent(private val activity: AccountActivity) {

    @Composable
    fun Content() {

        val appState = AppState()

        AppState.setAppContext(activity.applicationContext)

        // Callback handed to the settings screen, kept across recompositions
        val checkSettings = remember(activity) {
            { activity.accountSettingsClick(activity) }
        }

        SettingsScreen(
            appState = appState,
            checkSettings = checkSettings
        )
    }

}
