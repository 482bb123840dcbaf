/*
 * Works the time settings, closed numbers and winning numbers screens, each opened after the
 * dashboard has stored the time list. Each test checks both what the screen shows and what the
 * stub received. Rows are read by binding adapter positions into fresh view holders, and dialogs
 * are driven through Robolectric's latest-dialog shadow.
 */
package com.synerel.two_d_admin

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.synerel.two_d_admin.TestBackend.first
import com.synerel.two_d_admin.TestBackend.waitUntil
import com.synerel.two_d_admin.store.SalesTimeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TimesAndNumbersTest {
    private val stub = TestBackend.reset()

    /** The dashboard (which stores the time list), then the drawer item's screen. */
    private fun <T : android.app.Activity> fromDrawer(item: Int, type: Class<T>): T {
        val dashboard = TestBackend.dashboard()
        dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        // The drawer only records a started intent here, so the screen is built from it by hand.
        return Robolectric.buildActivity(type, shadowOf(dashboard).nextStartedActivity).setup().get()
    }

    private fun row(list: RecyclerView, position: Int): View {
        val adapter = list.adapter!!
        @Suppress("UNCHECKED_CAST")
        val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binding a position into a newly created holder reads a row without laying out the list;
        // it assumes view type 0 fits every row.
        return a.createViewHolder(list, 0).also { a.bindViewHolder(it, position) }.itemView
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the main looper so that work posted by the click runs before the next step.
        ShadowLooper.idleMainLooper()
    }
    private fun enter(value: String) {
        first<EditText>(latestDialog().window!!.decorView).setText(value)
        confirm()
    }

    @Test
    fun timesAreListedSwitchedAddedAndEdited() {
        val times = fromDrawer(R.id.nav_time, TimeSettingActivity::class.java)
        val list = times.findViewById<RecyclerView>(R.id.recyclerView)
        // The test expects two times, with Morning first.
        waitUntil { list.adapter?.itemCount == 2 }
        val morning = row(list, 0)
        assertEquals("Morning", text(morning, R.id.tvTime))
        morning.findViewById<Switch>(R.id.switchActive).performClick()
        // The switch must reach the stub, whose saveTime sets isActive only when the posted
        // is_active is 1.
        waitUntil { !stub.times[0].isActive }
        val dashboard = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        // With Morning inactive, a new dashboard is expected to select Evening.
        waitUntil { dashboard.findViewById<TextView>(R.id.tvSelectedTime).text.toString() == "(Evening)" }

        times.findViewById<View>(R.id.fabAdd).performClick()
        val add = Robolectric.buildActivity(AddTimeActivity::class.java, shadowOf(times).nextStartedActivity).setup().get()
        mapOf(R.id.etTime to "Night", R.id.etCommission to "101", R.id.etRatio to "600", R.id.etTutRatio to "10")
            .forEach { (id, v) -> add.findViewById<TextInputEditText>(id).setText(v) }
        add.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("Commission must be between 0 and 100", ShadowToast.getTextOfLatestToast())
        // 99999999999 overflows Int; the test only checks that it also produces a toast.
        add.findViewById<TextInputEditText>(R.id.etCommission).setText("99999999999")
        add.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(2, ShadowToast.shownToastCount())
        add.findViewById<TextInputEditText>(R.id.etCommission).setText("20")
        add.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { add.isFinishing }
        // On add, saveTime takes a fresh id and sets only the posted fields, so commission 20
        // proves the value reached the stub.
        assertEquals(20, stub.times.first { it.time == "Night" }.commission)

        // Row 1 is Evening: its ratio of 550 must load into the edit form, and 560 must be saved
        // back.
        row(list, 1).performClick()
        val edit = Robolectric.buildActivity(AddTimeActivity::class.java, shadowOf(times).nextStartedActivity).setup().get()
        assertEquals("550", edit.findViewById<TextInputEditText>(R.id.etRatio).text.toString())
        edit.findViewById<TextInputEditText>(R.id.etRatio).setText("560")
        edit.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { edit.isFinishing }
        assertEquals(560, stub.times[1].ratio)
    }

    @Test
    fun closedNumbersShowAmountsCloseReopenAndSetBreakAmounts() {
        val screen = fromDrawer(R.id.nav_closed_numbers, ClosedNumbersActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Switches to the second tab, where the test expects 123 at position 23 with 3,000 sold.
        screen.findViewById<LinearLayout>(R.id.tabContainer).getChildAt(1).performClick()
        waitUntil { text(row(list, 23), R.id.tvCurrentAmount) == "3,000" }
        assertEquals("123", text(row(list, 23), R.id.tvNumber))

        row(list, 23).findViewById<View>(R.id.btnClose).performClick()
        confirm()
        // Closing posts the number for session 1; the stub refuses a duplicate for the same admin
        // and session.
        waitUntil { stub.closed.any { it.number == "123" && it.sessionId == 1 } }
        waitUntil { text(row(list, 23), R.id.tvStatus) == "closed" }
        // A second press on the closed row reopens it, which in the stub deletes the entry by id.
        row(list, 23).findViewById<View>(R.id.btnClose).performClick()
        confirm()
        waitUntil { stub.closed.isEmpty() && text(row(list, 23), R.id.tvStatus) == "running" }

        screen.findViewById<View>(R.id.btnAddGlobalBreak).performClick()
        enter("2000")
        // The global amount covers all 1,000 numbers, and save_break_amounts.php replaces the
        // whole map for (admin 1, session 1) with the list sent.
        waitUntil { stub.breakAmounts[1 to 1]?.size == 1000 }
        assertEquals(2000, stub.breakAmounts[1 to 1]!!["456"])
        row(list, 23).findViewById<View>(R.id.btnEdit).performClick()
        enter("500")
        waitUntil { stub.breakAmounts[1 to 1]!!["123"] == 500 }
        assertEquals("500", text(row(list, 23), R.id.tvBreakAmount))
    }

    @Test
    fun anAddedTimeOutlastsTheDashboardsListInTheStore() {
        TestBackend.dashboard()
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        // The dashboard has just stored the time list. Clearing the cache forces a reload, so
        // Night must have been kept by the store itself.
        SalesTimeStore.addSalesTime(context, SalesTime("3", "Night", 12.5, 600))
        SalesTimeStore.clearCache()
        assertEquals(listOf("Morning", "Evening", "Night"), SalesTimeStore.getSalesTimes(context).map { it.name })
    }

    @Test
    fun closedNumbersKeepThePickedSessionAndItsOwnAmountsAcrossAResume() {
        // Session 1 starts at 2,000 for every number; after reset, the stub has nothing saved for
        // session 2.
        stub.breakAmounts[1 to 1] = (0..999).associate { "%03d".format(it) to 2000 }.toMutableMap()
        TestBackend.dashboard()
        val controller = Robolectric.buildActivity(ClosedNumbersActivity::class.java).setup()
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter != null && text(row(list, 0), R.id.tvBreakAmount) == "2,000" }
        screen.findViewById<Spinner>(R.id.spinnerSession).setSelection(1)
        // The stub holds no amounts for session 2, so the 50,000 shown does not come from the
        // stub.
        waitUntil { text(row(list, 0), R.id.tvBreakAmount) == "50,000" }
        // After the pause and resume, the global amount must still go to session 2 and leave
        // session 1 at 2,000.
        controller.pause().resume()
        screen.findViewById<View>(R.id.btnAddGlobalBreak).performClick()
        enter("3000")
        waitUntil { stub.breakAmounts[1 to 2]?.size == 1000 }
        assertEquals(2000, stub.breakAmounts[1 to 1]!!["000"])
    }

    @Test
    fun winningNumbersArePaddedListedRefusedAndDeleted() {
        val screen = fromDrawer(R.id.nav_winning_numbers, WinningNumberActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        for (entry in listOf("7", "a")) {
            screen.findViewById<View>(R.id.fabAdd).performClick()
            // The add button's picker is a list dialog of times, which appears only after the
            // times have arrived.
            waitUntil { ShadowDialog.getLatestDialog()?.let { it is AlertDialog && it.listView != null } == true }
            latestDialog().listView.performItemClick(null, 0, 0)
            ShadowLooper.idleMainLooper()
            // "7" must be saved left-padded as 007 and "a" refused with a toast; the stub itself
            // accepts only three digits.
            enter(entry)
        }
        assertNotNull(ShadowToast.getTextOfLatestToast())
        waitUntil { stub.winners.size == 1 }
        assertEquals("007", stub.winners[0].number)
        assertEquals(1, stub.winners[0].sessionId)
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals("007", text(row(list, 0), R.id.tvNumber))

        row(list, 0).findViewById<View>(R.id.btnDelete).performClick()
        // Deleting posts save_winning_number.php without action save, which in the stub removes
        // that admin's winner for that session and date.
        confirm()
        waitUntil { stub.winners.isEmpty() }
        assertTrue(stub.winners.isEmpty())
        waitUntil { screen.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals(0, list.adapter?.itemCount)
        assertFalse(stub.times.isEmpty())

        val confirmation = ShadowDialog.getLatestDialog()
        screen.findViewById<View>(R.id.fabAdd).performClick()
        screen.finish() // left before the times arrive: no picker
        // Waits up to 2 s for any new dialog and swallows the timeout, so the assertion below
        // decides.
        runCatching { waitUntil(2000) { ShadowDialog.getLatestDialog() !== confirmation } }
        assertSame(confirmation, ShadowDialog.getLatestDialog())
    }
}
