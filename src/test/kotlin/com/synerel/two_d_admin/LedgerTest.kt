/*
 * Checks the ledger screen and its data under Robolectric against the seeded stub. It covers list
 * order and Sort, opening a number's detail, the estimator, text filtering, and the view when
 * today has a winning number. It also checks that LedgerDataStore.fetchAggregatedNumbers returns
 * an empty map on a failed reply and fetches again afterwards. Finally it pins TutNumberUtils and
 * calculatePermutations on small inputs.
 */
package com.synerel.two_d_admin

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.ledger.calculatePermutations
import com.synerel.two_d_admin.store.LedgerDataStore
import com.synerel.two_d_admin.utils.TutNumberUtils
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerTest {
    @get:Rule
    val compose = TestBackend.composeRule()
    private val stub = TestBackend.reset()

    /**
     * assertExists fails when more than one node matches, so this is true only when exactly one
     * node has the text.
     */
    private fun shows(text: String) = runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess
    private fun await(text: String) = compose.waitUntil(10000) { shows(text) }
    /**
     * Row order is compared by the top of each node in root coordinates.
     */
    private fun y(node: SemanticsNodeInteraction) = node.fetchSemanticsNode().positionInRoot.y

    @Test
    fun listsTotalsSortedFilteredAndOpensDetailAndEstimator() {
        // Only a winner for today counts, so this one must not add a trophy.
        stub.winners.add(stubs.BackendStub.Winner(1, 1, LocalDate.now().minusDays(1).toString(), "903")) // yesterday's: not today's
        val scenario = TestBackend.openFromDashboard<LedgerActivity>(R.id.btnLedger)
        await("3000")
        assertTrue(!shows("🏆 903"))
        assertTrue(y(compose.onNodeWithText("456")) < y(compose.onNodeWithText("132")))
        // Sort swaps the relative order of 456 and 132.
        compose.onNodeWithContentDescription("Sort").performClick()
        compose.waitForIdle()
        assertTrue(y(compose.onNodeWithText("132")) < y(compose.onNodeWithText("456")))

        compose.onNodeWithText("123").performClick()
        // The detail for 123 lists the agents and their amounts.
        await("agent2")
        assertTrue(shows("1000") && shows("2000") && shows("agent1"))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await("3000")

        compose.onNodeWithContentDescription("Estimator").performClick()
        // The estimator figures are checked only as displayed text.
        await("-1496580")
        assertTrue(shows("-246580") && shows("-146580"))
        compose.onNodeWithContentDescription("Back").performClick()
        await("3000")

        // Typing "4" into the search field removes 123 and its 3000 row, while 456 stays.
        compose.onNode(hasSetTextAction()).performTextInput("4")
        compose.waitUntil(5000) { !shows("3000") }
        assertTrue(shows("456"))
    }

    @Test
    fun withAWinningNumberShowsOnlyTheWinnerFirstAndItsTuts() {
        stub.winners.add(stubs.BackendStub.Winner(1, 1, LocalDate.now().toString(), "123"))
        TestBackend.openFromDashboard<LedgerActivity>(R.id.btnLedger)
        await("🏆 123")
        // The winner is listed above its tut 132.
        assertTrue(y(compose.onNodeWithText("🏆 123")) < y(compose.onNodeWithText("132")))
        assertTrue(shows("122") && shows("124"))
        // With a winner set, a number that is neither the winner nor one of its tuts, such as 456,
        // is hidden.
        assertTrue(!shows("456"))
    }

    @Test
    fun aggregatedNumbersAreTheDatesAndAFailedReplyIsNotKept() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val today = LocalDate.now().toString()
        stub.failing += "get_admin_aggregated_numbers.php"
        // A failed reply yields an empty map. The second call returning 3000 shows that the empty
        // reply was not kept as the date's data.
        assertEquals(emptyMap<String, Int>(), runBlocking { LedgerDataStore.fetchAggregatedNumbers(context, today, 1) })
        stub.failing.clear()
        assertEquals(3000, runBlocking { LedgerDataStore.fetchAggregatedNumbers(context, today, 1) }["123"])
        val yesterday = LocalDate.now().minusDays(1).toString()
        // The stub has no sales for yesterday.
        assertEquals(emptyMap<String, Int>(), runBlocking { LedgerDataStore.fetchAggregatedNumbers(context, yesterday, 1) })
    }

    @Test
    fun tutNumbersAndPermutationsKeepRepeatsAndBounds() {
        // The other orderings of the digits come first, followed by the number with its last digit
        // one lower and one higher.
        assertEquals(listOf("132", "213", "231", "312", "321", "122", "124"), TutNumberUtils.calculateTutNumbers("123"))
        // Repeated digits give only the distinct orderings, so 112 yields 121 and 211, then 111
        // and 113.
        assertEquals(listOf("121", "211", "111", "113"), TutNumberUtils.calculateTutNumbers("112"))
        // 000 has no other ordering and no digit below 0, which leaves only 001.
        assertEquals(listOf("001"), TutNumberUtils.calculateTutNumbers("000"))
        assertEquals(emptyList<String>(), TutNumberUtils.calculateTutNumbers("12"))
        // A number is not a tut of itself.
        assertTrue(TutNumberUtils.isTutNumber("998", "999") && !TutNumberUtils.isTutNumber("999", "999"))
        // Unlike the tut list, permutations keep duplicates, so 11 gives two equal results.
        assertEquals(listOf("11", "11"), calculatePermutations("11".toList()).map { it.joinToString("") })
        assertEquals(6, calculatePermutations("123".toList()).size)
    }
}
