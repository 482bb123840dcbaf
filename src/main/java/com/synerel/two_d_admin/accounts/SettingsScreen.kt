/*
 * Draws the Accounts screen: one card per broker from BrokerStore, listing each number and amount
 * that broker has for the AppState's current date and sales time, followed by their sum. The date
 * and time are read when the screen composes. Each card fetches its broker's rows while it is
 * composed. The settings icon calls checkSettings.
 */
package com.synerel.two_d_admin.accounts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore

/** The brokers, each with what it was sent for the current date and sales time and its total. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(appState: AppState, checkSettings: () -> Unit) {
    val date = appState.currentDateString
    val time = appState.currentTime
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Accounts") },
            actions = { IconButton(onClick = checkSettings) { Icon(Icons.Filled.Settings, contentDescription = "Settings") } }
        )
    }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(8.dp)) {
            // Submissions are looked up inside each item, so only brokers composed into view are
            // queried.
            items(BrokerStore.getBrokers()) { broker ->
                val rows = BrokerStore.getSubmission(broker, date, time)
                Card(Modifier.padding(vertical = 4.dp)) {
                    Column(Modifier.padding(8.dp)) {
                        Text(broker, fontWeight = FontWeight.Bold)
                        rows.forEach { (number, amount) -> Text("$number = $amount") }
                        // A broker with no rows still gets a card, showing Total = 0.
                        Text("Total = ${rows.sumOf { it.second }}", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
