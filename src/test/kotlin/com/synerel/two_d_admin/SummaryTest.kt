/*
 * Opens the summary and account screens from the dashboard and reads their Compose text. It checks
 * figures that the stub's summary computes from its sales plus a winner that each test adds.
 */
package com.synerel.two_d_admin

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SummaryTest {
    @get:Rule
    val compose = TestBackend.composeRule()
    /**
     * Runs as each test instance is built, with a signed-in admin, before any screen opens.
     */
    private val stub = TestBackend.reset()
    private val today = LocalDate.now().toString()

    /**
     * assertExists throws when no node has the text, so the failure becomes false for use inside
     * waitUntil.
     */
    private fun shows(text: String) = runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess
    private fun await(text: String) = compose.waitUntil(10000) { shows(text) }

    @Test
    fun showsTheTimesSummaryWithALossAndAnotherTimesWithAProfit() {
        stub.winners.add(stubs.BackendStub.Winner(1, 1, today, "123"))
        TestBackend.openFromDashboard<android.app.Activity>(R.id.btnSummary)
        // Morning: 3,800 less 380 commission is 3,420; 3,000 on 123 pays 1,500,000 and 300 on its
        // tut numbers pays 3,000, so 3,420 − 1,500,000 − 3,000 = −1,499,580.
        await("3,800 ကျပ်")
        assertTrue(shows("380 ကျပ်") && shows("3,420 ကျပ်"))
        assertTrue(shows("1,500,000 ( 3,000 ဘိုး )") && shows("3,000 ( 300 ဘိုး )"))
        assertTrue(shows("- 1,499,580 ကျပ်") && shows("1,499,580 ကျပ်"))

        // Evening has no winner in the stub, so its whole net of 595 (700 less 105) is profit.
        compose.onNodeWithText("Morning").performClick()
        await("Evening")
        compose.onNodeWithText("Evening").performClick()
        await("700 ကျပ်")
        assertTrue(shows("105 ကျပ်") && shows("+ 595 ကျပ်"))
        assertEquals(2, compose.onAllNodesWithText("595 ကျပ်").fetchSemanticsNodes().size) // net and the final line
    }

    @Test
    fun showsAnErrorWhenTheBackendFails() {
        stub.failing += "get_summary_data.php"
        TestBackend.openFromDashboard<android.app.Activity>(R.id.btnSummary)
        await("Summary could not be loaded")
    }

    @Test
    fun myAccountListsEachTimeNewestFirstWithSignedProfitOrLoss() {
        val yesterday = LocalDate.now().minusDays(1)
        // With Morning's sales and winner moved to yesterday, newest first puts Evening's profit
        // row above Morning's loss.
        stub.sales.replaceAll { if (it.sessionId == 1) it.copy(date = yesterday.toString()) else it }
        stub.winners.add(stubs.BackendStub.Winner(1, 1, yesterday.toString(), "123"))
        TestBackend.openFromDashboard<android.app.Activity>(R.id.btnMyAccount)
        await("-1,499,580")
        assertTrue(shows("+595") && shows("123") && shows("---"))
        val y = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y }
        assertTrue(y("+595") < y("-1,499,580"))
        assertTrue(shows("%02d.%02d.%04d".format(yesterday.dayOfMonth, yesterday.monthValue, yesterday.year)))
    }
}
