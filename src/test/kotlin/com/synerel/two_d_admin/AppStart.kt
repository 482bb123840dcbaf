package com.synerel.two_d_admin

import android.widget.EditText
import android.widget.TextView
import com.synerel.two_d_admin.TestBackend.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): starts the backend stand-in seeded from stubs/seed.json, launches
 * LoginActivity under Robolectric, signs in as the seed admin and prints what the dashboard shows.
 * Not part of the test run: `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Starts signed out so the run goes through LoginActivity.
        TestBackend.reset(signedIn = false)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("admin")
        login.findViewById<EditText>(R.id.etPassword).setText("admin123")
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        // Sign-in completes asynchronously; LoginActivity starts the next activity only after it
        // succeeds.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        // The dashboard is built from the intent that LoginActivity started, so it receives the
        // same extras.
        val dashboard = Robolectric.buildActivity(AdminActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        fun text(id: Int) = dashboard.findViewById<TextView>(id).text.toString()
        // Waits until the dashboard shows one of the stub's sales times together with that time's
        // commission, so the printed figures all belong to a single time.
        TestBackend.waitForTotals {
            TestBackend.stub.times.any { "(${it.time})" == text(R.id.tvSelectedTime) && text(R.id.tvCommissionLabel).endsWith("(${it.commission}%)") }
        }
        println("Dashboard (${TestBackend.stub.url})")
        println("  date:        ${text(R.id.tvDate)}")
        println("  time:        ${text(R.id.tvSelectedTime)} ${text(R.id.tvTimeStatus)}")
        println("  total sales: ${text(R.id.tvTotalSales)}")
        println("  ${text(R.id.tvCommissionLabel)}: ${text(R.id.tvCommission)}")
        println("  net:         ${text(R.id.tvNetAmt)}")
    }
}
