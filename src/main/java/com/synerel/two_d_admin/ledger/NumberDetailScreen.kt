/*
 * Builds a read-only view of who bought one number, for the date and sales time currently chosen
 * in the app. It reads the date and time id from SellerPrefs, reads the time's display name from
 * the AdminPrefs store, and then filters the shared in-memory lists held in AppState down to
 * (customer name, amount) pairs. The top bar's back button only calls onBack. The list itself is
 * worked out once per change of its inputs, and Compose draws it as a header row, a column-title
 * row and one row per entry.
 */
package com.synerel.two_d_admin.ledger

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.store.SellerPrefs
import java.text.SimpleDateFormat
import java.util.Locale

// Shows the sales entries for one number on the selected date and sales time, with a top bar and a list.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun NumberDetailScreen(
    appState: AppState,
    number: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current

    // Neither value is wrapped in remember, so both are read again on every recomposition; they
    // are also keys of the entries block below.
    val selectedDate = SellerPrefs.getSelectedDate(context)
    val salesTimeId = SellerPrefs.getCurrentSalesTimeId(context)

    // The prefs handle and the session name are remembered with no keys, so a later change to
    // "selected_time_str" shows only after the screen leaves and re-enters composition. A missing
    // value becomes "" through the elvis.
    val adminPrefs = remember { context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE) }
    val salesTimeName = remember { adminPrefs.getString("selected_time_str", "") ?: "" }

    // Turns yyyy-MM-dd into dd-MM-yyyy and recomputes only when selectedDate changes. An empty or
    // unparseable string throws inside parse and is shown exactly as stored.
    val formattedDate = remember(selectedDate) {
        try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            inputFormat.parse(selectedDate)?.let { outputFormat.format(it) } ?: selectedDate
        } catch (e: Exception) {
            selectedDate
        }
    }

    // Keeps only lists whose date and time both match, then takes items whose first equals number
    // and whose amount is above zero. Each kept item becomes its own row, so repeats are not
    // merged: list A holding ("12",500) and ("12",0) plus list B holding ("12",300) gives
    // [(A,500),(B,300)].
    val entries = remember(appState.allLists, selectedDate, salesTimeId, number) {
        appState.allLists
            .filter { it.date == selectedDate && it.time == salesTimeId }
            .flatMap { list ->
                list.items.filter { it.first == number && it.second > 0 }
                    .map { list.customerName to it.second }
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ပေါက်စပွားများ") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The icon has no content description.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF192A56), titleContentColor = Color.White)
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            // Date and session name sit on the left and the number on the right; an empty session
            // name still prints as "()".
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFDCDDE1))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("နေ့စွဲ : $formattedDate ($salesTimeName)", fontWeight = FontWeight.Bold)
                Text(number, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            // Each title takes weight 1f, matching the two weight-1f cells of every row so the
            // columns line up.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF192A56))
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text("အမည်", color = Color.White, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                Text("ပမာဏ", color = Color.White, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
            }

            // weight(1f) gives the list the height left under the two fixed rows.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // The index is ignored and no key is given, so rows are tracked by position.
                itemsIndexed(entries) { _, (name, amount) ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                        Text(name, modifier = Modifier.weight(1f).padding(12.dp), fontSize = 12.sp, color = Color.Black, textAlign = TextAlign.Center)
                        // Thin vertical rule between the name and amount cells, centred in the
                        // row.
                        Box(modifier = Modifier.width(0.5.dp).height(20.dp).background(Color.LightGray).align(Alignment.CenterVertically))
                        Text("$amount", modifier = Modifier.weight(1f).padding(12.dp), fontSize = 12.sp, color = Color.Black, textAlign = TextAlign.Center)
                    }
                    // A divider follows every row, including the last.
                    HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray)
                }
            }
        }
    }
}
