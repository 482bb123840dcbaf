/*
 * Composable that shows RangeSummaryScreen for a user id and base date, with closing routed
 * through the activity.
 */
package com.synerel.two_d_admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun RangeSummaryContent(activity: RangeSummaryActivity, userId: Int, baseDate: String) {
    // Keyed on activity, so recompositions reuse one lambda that finishes it.
    val callback = remember(activity) { { activity.finish() } }
    RangeSummaryScreen(callback, userId, baseDate)
}
