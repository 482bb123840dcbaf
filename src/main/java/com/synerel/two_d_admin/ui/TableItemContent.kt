/*
 * Renders one row of a table of number and amount pairs, marking the row whose number equals the
 * winning number and, otherwise, rows whose number is in the tut list. The caller builds it once
 * with the data, then invokes it for each index inside a lazy list item scope; each call reads one
 * pair and draws two equal-width cells.
 */
package com.synerel.two_d_admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class TableItemContent(
    private val items: List<Pair<String, Int>>,
    private val winNum: String,
    private val tutNums: List<String>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this throws.
        val (number, amount) = items[index]
        val isWinRow = winNum.isNotBlank() && number.isNotBlank() && number == winNum
        // A winning row is never also a tut row, and tut marking still needs a non-blank winNum:
        // with winNum blank and tutNums holding 12, row 12 stays plain.
        val isTutRow = !isWinRow && winNum.isNotBlank() && number.isNotBlank() && tutNums.contains(number)

        val backgroundColor = when {
            isWinRow -> Color(0xFFFFD700) // Gold for the winning number
            isTutRow -> Color(0xFFFFEB3B) // Yellow for tut numbers
            else -> Color.Transparent
        }
        // Unspecified keeps the inherited text color for other rows.
        val textColor = if (isWinRow) Color(0xFF8B0000) else Color.Unspecified
        
        // The winning number gets a trophy prefix
        val specialPrefix = if (isWinRow) "🏆 " else ""
        val textWeight = if (isWinRow || isTutRow) FontWeight.Bold else FontWeight.Normal

        // Rectangular block Border matching
        val borderModifier = Modifier.border(0.5.dp, Color.Gray)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(backgroundColor)
                .then(borderModifier)
        ) {
            // Equal weights on both cells split the row width in half.
            Text(
                text = "$specialPrefix$number",
                modifier = Modifier.weight(1f).padding(8.dp),
                textAlign = TextAlign.Center,
                fontWeight = textWeight,
                color = textColor
            )
            Text(
                text = amount.toString(),
                modifier = Modifier.weight(1f).padding(8.dp),
                textAlign = TextAlign.End,
                fontWeight = textWeight,
                color = textColor
            )
        }
    }
}
