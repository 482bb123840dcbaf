package com.synerel.two_d_admin

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.store.LedgerDataStore
import com.synerel.two_d_admin.store.SalesTimeStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.BackendStub

/** Starts the backend stand-in once, points BACKEND_URL at it, and reseeds it for each test. */
object TestBackend {
    /**
     * Started once per JVM, lazily. The app reads its address from the "backend.url" system
     * property.
     */
    val stub: BackendStub by lazy { BackendStub().start().also { System.setProperty("backend.url", it.url) } }

    /** Fresh seed data, caches and preferences; call before any app class reads BACKEND_URL. */
    fun reset(signedIn: Boolean = true): BackendStub {
        // Reloads the seed data and drops store caches so no test sees an earlier test's writes.
        stub.load(File("stubs/seed.json"))
        LedgerDataStore.clearCache()
        SalesTimeStore.clearCache()
        // commit rather than apply, so the next activity reads the stored login at once.
        if (signedIn) prefs().edit().putInt("admin_id", 1).putString("username", "admin").commit()
        return stub
    }

    /** A compose rule whose effects resume on the test thread, as on a device, not on the IO worker that answered. */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule() = createEmptyComposeRule(StandardTestDispatcher())

    /** The dashboard, once it has stored the time list and selected the first time. */
    fun dashboard(): AdminActivity {
        val dashboard = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        // Later screens read the stored time list and selected time, so wait until both are
        // written.
        waitUntil { prefs().contains("time_list") && prefs().getInt("selected_time_id", 0) == 1 }
        return dashboard
    }

    /** Opens a dashboard button's screen, as the user does. */
    fun <T : Activity> openFromDashboard(button: Int): ActivityScenario<T> {
        val dashboard = dashboard()
        dashboard.findViewById<View>(button).performClick()
        // Launches exactly the intent the dashboard's click started.
        return ActivityScenario.launch(shadowOf(dashboard).nextStartedActivity)
    }

    fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)

    /** The first view of type T in the tree, e.g. the EditText of a dialog built with setView. */
    inline fun <reified T : View> first(root: View): T = all(root).filterIsInstance<T>().first()

    /**
     * Depth-first, root first, so the first match is the outermost one.
     */
    fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** Runs the main looper until the condition holds (background calls run on real threads). */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idle the main looper before every check so posted callbacks run between polls.
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            // Sleep briefly so background threads can finish their requests.
            Thread.sleep(20)
        }
    }

    /**
     * Waits for the dashboard's totals while its 10 s poll runs: its first fetch goes out before the
     * time list arrives, carries no session, and its reply can land after the selected time's.
     */
    fun waitForTotals(condition: () -> Boolean) = waitUntil { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); condition() }
}
