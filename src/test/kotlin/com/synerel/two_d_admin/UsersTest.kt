/*
 * Drives the agent list and the screens it opens. It checks the figures that the stub's
 * get_users.php computes, the add, edit and delete requests the stub records, the combined numbers
 * table and the Compose range summary. The list is measured and laid out so that its child views
 * can be read as rows.
 */
package com.synerel.two_d_admin

import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.google.android.material.textfield.TextInputEditText
import com.synerel.two_d_admin.TestBackend.waitUntil
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsersTest {
    @get:Rule
    val compose = TestBackend.composeRule()
    private val stub = TestBackend.reset()

    private fun userList(): Pair<UserListActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(UserListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until every agent in the stub has a row.
        waitUntil { (list.adapter?.itemCount ?: 0) == stub.agents.size }
        // Measuring and laying out creates the child views that row() reads through getChildAt; an
        // unlaid list has none.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return activity to list
    }

    private fun row(list: RecyclerView, i: Int) = list.getChildAt(i)
    private fun text(view: android.view.View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Opens the popup from the row's edit button and calls its listener directly with the item of
     * that title.
     */
    private fun choose(list: RecyclerView, i: Int, title: String) {
        row(list, i).findViewById<android.view.View>(R.id.btnEdit).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    private fun save(activity: AddUserActivity, fields: Map<Int, String>) {
        // Only the given fields are set; the others keep what the form already holds.
        fields.forEach { (id, value) -> activity.findViewById<TextInputEditText>(id).setText(value) }
        activity.findViewById<android.view.View>(R.id.btnSave).performClick()
    }

    @Test
    fun listsAgentsWithFiguresAndCopiesTheAccountOnLongPress() {
        val (activity, list) = userList()
        assertEquals("အမည်: agent2", text(row(list, 1), R.id.tvName))
        // The stub computes commission as total × rate / 100, so 3,000 and 360 imply a 12 % rate,
        // and the net is 3,000 − 360 = 2,640.
        assertEquals(listOf("3,000", "360", "2,640"), listOf(R.id.tvTotal, R.id.tvCommissionAmt, R.id.tvNet).map { text(row(list, 1), it) })
        row(list, 0).performLongClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The clip text is the failure message, so a failed check shows what was copied.
        assertTrue(clip, "agent1" in clip && "pass1" in clip)
    }

    @Test
    fun addsEditsAndDeletesAgents() {
        val (activity, list) = userList()
        activity.findViewById<android.view.View>(R.id.fabAdd).performClick()
        val add = Robolectric.buildActivity(AddUserActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The form asks get_next_user_id.php, which answers the admin's highest display id plus
        // one; the test expects 3.
        waitUntil { add.findViewById<TextInputEditText>(R.id.etId).text.toString() == "3" }
        save(add, mapOf(R.id.etCommission to "5", R.id.etCompensation to "85", R.id.etTutRatio to "10", R.id.etPassword to "pass3"))
        // The first save has no name and is refused with this toast.
        assertEquals("Name, Commission, Compensation and Tut Ratio are required", ShadowToast.getTextOfLatestToast())
        save(add, mapOf(R.id.etName to "agent3"))
        waitUntil { add.isFinishing }
        // In the stub, add_user.php gives the new agent that same next display id.
        assertEquals(3, stub.agents.first { it.username == "agent3" }.displayId)

        choose(list, 0, "ပြင်ဆင်မည်")
        val edit = Robolectric.buildActivity(AddUserActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("agent1", edit.findViewById<TextInputEditText>(R.id.etName).text.toString())
        // update_user.php overwrites only the posted fields that parse as numbers, but is_active
        // becomes false only when 0 is posted.
        save(edit, mapOf(R.id.etCommission to "20"))
        waitUntil { edit.isFinishing }
        assertEquals(20, stub.agents.first { it.username == "agent1" }.commission)

        choose(list, 1, "ဖျက်မည်")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // delete_user.php removes the agent by internal id, within the posting admin.
        waitUntil { stub.agents.none { it.username == "agent2" } }
    }

    @Test
    fun plusShowsTheAgentsCombinedNumbersWinnerFirst() {
        // The numbers screen is expected to use the stored selected time, 1, for which today's
        // winner is 123.
        TestBackend.prefs().edit().putInt("selected_time_id", 1).commit()
        stub.winners.add(stubs.BackendStub.Winner(1, 1, LocalDate.now().toString(), "123"))
        val (activity, list) = userList()
        row(list, 1).findViewById<android.view.View>(R.id.btnAdd).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(2, intent.getIntExtra("sub_user_id", 0))
        val numbers = Robolectric.buildActivity(AdminCombinedNumbersActivity::class.java, intent).setup().get()
        val table = numbers.findViewById<TableLayout>(R.id.tableLayout)
        // Row 0 is not read; rows 1 to 3 hold the numbers.
        waitUntil { table.childCount == 4 }
        fun cell(r: Int) = ((table.getChildAt(r) as TableRow).getChildAt(1) as TextView).text.toString()
        assertEquals(listOf("🏆 123", "132", "789"), (1..3).map { cell(it) })
        // get_combined_numbers.php sums agent 2's sales per number whatever their time or date, so
        // the grand total is 3,000.
        assertEquals("စုစုပေါင်း: 3,000 Ks", numbers.findViewById<TextView>(R.id.tvTotal).text.toString())
    }

    @Test
    fun rangeSummaryShowsTheAgentsTotalsAtTheTimesRatioAndFollowsTheRange() {
        val today = LocalDate.now()
        TestBackend.prefs().edit().putString("selected_date", today.toString()).putInt("selected_time_id", 1).commit()
        // A ratio of 600 makes 1,000 on 123 pay 600,000. The 150 is 10 % of 1,500, because the
        // summary uses the agent's own rate unless is_admin is 1.
        stub.times.first { it.id == 1 }.ratio = 600
        stub.winners.add(stubs.BackendStub.Winner(1, 1, today.toString(), "123"))
        // Yesterday's 400 is outside the first range and counts once From moves back a day: 1,500
        // + 400 = 1,900.
        stub.addSale(1, 1, "555", 400, today.minusDays(1).toString())
        stub.addSale(1, 2, "555", 9000, today.minusDays(1).toString()) // another time's sale stays out
        val (activity, list) = userList()
        row(list, 0).findViewById<android.view.View>(R.id.btnAkway).performClick()
        val intent: Intent = shadowOf(activity).nextStartedActivity
        ActivityScenario.launch<RangeSummaryActivity>(intent)
        compose.waitUntil(10000) { runCatching { compose.onNodeWithText("1,500 ကျပ်").assertExists() }.isSuccess }
        compose.onNodeWithText("150 ကျပ်").assertExists()
        compose.waitUntil(10000) { runCatching { compose.onNodeWithText("600,000 ( 1,000 ဘိုး )").assertExists() }.isSuccess }

        compose.onNodeWithText("From ${formatDate(today.toString())}").performClick()
        // Each try idles Compose before looking for the date picker.
        waitUntil { compose.waitForIdle(); ShadowDialog.getLatestDialog() is DatePickerDialog }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, hence the minus one.
        picker.updateDate(today.minusDays(1).year, today.minusDays(1).monthValue - 1, today.minusDays(1).dayOfMonth)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        compose.waitUntil(10000) { runCatching { compose.onNodeWithText("1,900 ကျပ်").assertExists() }.isSuccess }
    }
}
