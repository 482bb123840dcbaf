/*
 * Drives AdminActivity under Robolectric against the backend stub. The tests cover totals for the
 * selected sales time and a switch to another time, a picked date, and scheduled work stopping
 * once the activity is destroyed. They also cover sending messages, reset, forced sign-out of an
 * inactive admin, and the drawer's profile page. Each test builds the activity fresh, and
 * TestBackend.reset runs per test instance, so stub changes such as a deactivated admin stay
 * within one test. Totals load asynchronously, so the checks wait through waitForTotals or
 * waitUntil before asserting.
 */
package com.synerel.two_d_admin

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import com.synerel.two_d_admin.TestBackend.waitUntil
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
class DashboardTest {
    private val stub = TestBackend.reset()

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun dashboard() = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
    private fun text(activity: AdminActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTotalsOfTheSelectedTimeAndSwitchesTime() {
        val activity = dashboard()
        assertEquals("User: admin", activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<TextView>(R.id.tvNavUsername).text.toString())
        // Commission is 380 of 3800, which is 10%, and net is 3800 − 380 = 3420.
        TestBackend.waitForTotals { text(activity, R.id.tvTotalSales) == "3,800 ကျပ်" }
        assertEquals("380 ကျပ်", text(activity, R.id.tvCommission))
        assertEquals("3,420 ကျပ်", text(activity, R.id.tvNetAmt))
        assertEquals("(Morning)", text(activity, R.id.tvSelectedTime))

        activity.findViewById<android.view.View>(R.id.layoutTimeSelect).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the menu item whose id is 2, and that id is
        // then saved as selected_time_id.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(2))
        TestBackend.waitForTotals { text(activity, R.id.tvTotalSales) == "700 ကျပ်" }
        // The label carries the newly selected time's commission rate.
        assertEquals("ကော်မရှင် (15%)", text(activity, R.id.tvCommissionLabel))
        assertEquals(2, TestBackend.prefs().getInt("selected_time_id", 0))
    }

    @Test
    fun aPickedDateShowsThatDaysTotalsAndADestroyedDashboardStopsPolling() {
        val controller = Robolectric.buildActivity(AdminActivity::class.java).setup()
        val activity = controller.get()
        TestBackend.waitForTotals { text(activity, R.id.tvTotalSales) == "3,800 ကျပ်" }
        activity.findViewById<android.view.View>(R.id.btnDatePicker).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val yesterday = LocalDate.now().minusDays(1)
        // DatePickerDialog months are zero-based, hence monthValue − 1.
        picker.updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // The stub has no sales for yesterday, so the total shows 0.
        TestBackend.waitForTotals { text(activity, R.id.tvTotalSales) == "0 ကျပ်" }

        // A destroyed dashboard has to stop its polling. After idling, a next task time of ZERO
        // means the main looper has nothing queued.
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun sendsMessagesButRefusesAnEmptyOne() {
        val activity = dashboard()
        repeat(2) { i ->
            activity.findViewById<android.view.View>(R.id.btnSend).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The first pass enters only spaces, which is refused, and the second pass sends real
            // text.
            TestBackend.first<EditText>(dialog.window!!.decorView).setText(if (i == 0) "  " else "Hello agents")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            // Only the blank message raises this toast.
            if (i == 0) assertEquals("Message cannot be empty", ShadowToast.getTextOfLatestToast())
        }
        waitUntil { stub.messages.isNotEmpty() }
        // The stub holds just one message, so the blank one was never sent.
        assertEquals(listOf(1 to "Hello agents"), stub.messages)
    }

    @Test
    fun resetClearsListsAndReturnsToSignIn() {
        val activity = dashboard()
        // The reset dialog needs the clear-list option picked and then a confirmation.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_reset_data, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Button>(R.id.btnClearList)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The activity finishes asynchronously, after the backend call.
        waitUntil { activity.isFinishing }
        assertTrue(stub.sales.isEmpty())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // admin_id reads as 0, its default, so the stored sign-in no longer holds an id.
        assertEquals(0, TestBackend.prefs().getInt("admin_id", 0))
    }

    @Test
    fun inactiveAdminIsForcedOut() {
        val activity = dashboard()
        // Deactivates the admin in the stub after the dashboard is up, so only a later status
        // check can notice it.
        stub.admins[0].isActive = false
        // Advancing the looper by five seconds lets the periodic check run.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The intent asks for the existing task to be cleared when the sign-in screen opens.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun drawerOpensProfileWithTheAdminsNameAndId() {
        val activity = dashboard()
        // Opens the end-side drawer without animation, so the menu action runs at once.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.END, false)
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_account, 0)
        val intent = shadowOf(activity).nextStartedActivity
        // Builds the profile from the intent the drawer started, so it gets the same extras.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        assertEquals("admin", profile.findViewById<TextView>(R.id.tvName).text.toString())
        // The stub's seed admin has id 1.
        assertEquals("ID: 1", profile.findViewById<TextView>(R.id.tvId).text.toString())
        profile.findViewById<android.view.View>(R.id.btnBack).performClick()
        assertTrue(profile.isFinishing)
    }
}
