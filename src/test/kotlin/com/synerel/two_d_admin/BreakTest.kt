/*
 * Runs the break screen end to end under Robolectric against the seeded backend stub. The first
 * test sets a break amount through the Accounts settings dialog and checks the split tables, copy
 * and save. It then checks the summaries for today and for yesterday. The second test sends the
 * right table to a broker and checks that the broker appears in Accounts, and the third pins
 * splitAtBreak directly.
 */
package com.synerel.two_d_admin

import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.TestBackend.waitUntil
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SellerPrefs
import com.synerel.two_d_admin.ui.splitAtBreak
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BreakTest {
    @get:Rule
    val compose = TestBackend.composeRule()
    /**
     * JUnit builds a new instance for each test, so this reset runs before every test and tests
     * share no sales or winners.
     */
    private val stub = TestBackend.reset()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Counts the nodes whose text equals the string exactly.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun await(text: String) = compose.waitUntil(10000) { count(text) > 0 }

    @Test
    fun splitsSalesAtTheAccountsBreakAmountAndSavesTheResult() {
        // Makes 123 today's winning number, which the break screen marks with the trophy.
        stub.winners.add(stubs.BackendStub.Winner(1, 1, LocalDate.now().toString(), "123"))
        TestBackend.openFromDashboard<AccountActivity>(R.id.btnAccount).use {
            await("Accounts")
            compose.onNodeWithContentDescription("Settings").performClick()
            waitUntil { compose.waitForIdle(); ShadowDialog.getLatestDialog() is AlertDialog }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            TestBackend.first<EditText>(dialog.window!!.decorView).setText("1000")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        // The dialog stores the amount per sales time, and time "1" is the one the dashboard
        // starts on.
        assertEquals(1000, SellerPrefs.getBreakAmount1ForTime(context, "1"))

        TestBackend.openFromDashboard<OverviewActivity>(R.id.btnBreak).use {
            await("🏆 123")
            // Sales of 123 total 3000, so 3000 − 1000 = 2000 goes over the break.
            assertEquals(2, count("2000")) // the right table row and its total
            assertTrue(count("1000") == 1 && count("300") == 1 && count("500") == 1)
            // 1800 is the kept total, 1000 + 300 + 500, and the other figures come from
            // OverviewSummary.
            assertTrue(count("1800") == 1 && count("500000") == 1 && count("3000") == 1 && count("501380") == 1)

            compose.onNodeWithText("Copy").performClick()
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copy puts the left table on the clipboard as number=amount lines, in number order.
            assertEquals("123=1000\n132=300\n456=500", clipboard.primaryClip!!.getItemAt(0).text.toString())

            compose.onNodeWithText("Save").performClick()
            val key = "${LocalDate.now()}_1"
            // Save stores the profit or loss under "<date>_<time>" in BreakData, and the default
            // of 0 would fail this check if nothing were saved.
            assertEquals(-501380, context.getSharedPreferences("BreakData", 0).getInt(key, 0))
            // The totals post runs in the background, so the test polls until the stub holds a row
            // for this key.
            waitUntil { stub.sessionTotals[Triple(1, 1, LocalDate.now().toString())] != null }
        }
        val today = LocalDate.now().toString()
        // Reads the saved break back through the summary fetch, for today only and as admin 1.
        val summary = runBlocking { fetchSummaryData(context, today, today, "1", isAdmin = true, adminId = 1) }!!
        assertEquals(-501380, summary.breakProfitLoss)
        assertEquals(1800, summary.breakTotal)

        // Yesterday's summary leaves out the break saved today: no payout, no break.
        TestBackend.prefs().edit().putString("selected_date", LocalDate.now().minusDays(1).toString()).commit()
        ActivityScenario.launch(SummaryActivity::class.java).use {
            await("( Morning )")
            assertEquals(2, count("+ 0 ကျပ်"))
        }
    }

    @Test
    fun sendingTheRightTableCreatesABrokerThatTheAccountsList() {
        SellerPrefs.setBreakAmount1ForTime(context, "1", 1000)
        TestBackend.openFromDashboard<OverviewActivity>(R.id.btnBreak).use { scenario ->
            await("2000")
            compose.onNodeWithText("Send to broker").performClick()
            // The broker now holds 123→2000, so the reload computes 3000 − 1000 − 2000 = 0, and
            // both the 2000 row and its total vanish.
            compose.waitUntil(5000) { count("2000") == 0 }
            assertEquals(listOf("တင်ကွက် 1"), BrokerStore.getBrokers())
            // Sending also starts AccountActivity, which shows up as the next started activity.
            scenario.onActivity { assertEquals(AccountActivity::class.java.name, shadowOf(it).nextStartedActivity.component!!.className) }
            compose.onNodeWithText("Send to broker").performClick()
            // With the right table empty, a second send only shows this toast.
            assertEquals("တင်ရန် စာရင်းမရှိပါ", ShadowToast.getTextOfLatestToast())
        }
        ActivityScenario.launch(AccountActivity::class.java).use {
            await("တင်ကွက် 1")
            // Accounts lists what BrokerStore recorded for the new broker.
            assertTrue(count("123 = 2000") == 1 && count("Total = 2000") == 1)
        }
    }

    @Test
    fun theBreakSplitKeepsUpToTheAmountAndSubtractsWhatBrokersTook() {
        val totals = mapOf("123" to 3000, "456" to 500, "789" to 0, "111" to 1500)
        // With a break of 0, every positive total is kept whole and nothing goes over, while 789
        // with 0 is dropped.
        assertEquals(listOf("111" to 1500, "123" to 3000, "456" to 500) to emptyList<Pair<String, Int>>(), splitAtBreak(totals, 0, emptyMap()))
        // 111 is 500 over, but brokers took 900, so it clamps to 0 and is dropped. 123 is 2000
        // over less the 1500 taken, which leaves 500.
        val (kept, over) = splitAtBreak(totals, 1000, mapOf("123" to 1500, "111" to 900))
        assertEquals(listOf("111" to 1000, "123" to 1000, "456" to 500), kept)
        assertEquals(listOf("123" to 500), over)
    }
}
