/*
 * Composable that shows SummaryScreen, handing it a callback that finishes the hosting
 * SummaryActivity.
 */
package com.synerel.two_d_admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun SummaryContent(activity: SummaryActivity) {
    // Keyed on activity, so recompositions reuse the same lambda.
    val callback = remember(activity) { { activity.finish() } }
    SummaryScreen(callback)
}
