package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.ui.OverviewScreen

/** Hosts the break screen. */
class OverviewActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before AppState's date and time getters are used.
        AppState.setAppContext(applicationContext)
        val appState = AppState()
        setContent { OverviewScreen(appState) { finish() } }
    }
}
