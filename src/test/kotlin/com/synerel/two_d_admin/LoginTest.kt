/*
 * Drives the login screen under Robolectric against the backend stub. Each test types credentials
 * and clicks login, then runs the main looper until the reply arrives and checks the started
 * activity, the toast and the stored preferences.
 */
package com.synerel.two_d_admin

import android.widget.EditText
import com.synerel.two_d_admin.TestBackend.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit builds a new instance for each test, so every test reseeds the stub and writes no
     * admin_id first.
     */
    init { TestBackend.reset(signedIn = false) }

    private fun signIn(username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun signsInAndOpensTheDashboard() {
        val activity = signIn("admin", "admin123")
        // Peeking leaves the intent in place for the next line, which takes it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(AdminActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(1, TestBackend.prefs().getInt("admin_id", 0))
        assertEquals("admin", TestBackend.prefs().getString("username", null))
    }

    @Test
    fun refusesAWrongPasswordWithTheServersMessageAndAnEmptyFieldWithoutARequest() {
        val wrong = signIn("admin", "nope")
        // The stub answers credentials that match no admin with this error, and the screen is
        // expected to show it word for word.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(wrong).nextStartedActivity)

        ShadowToast.reset()
        // The blank password is checked right after the click with no waiting, so the refusal must
        // happen before any request.
        val empty = signIn("admin", " ")
        assertEquals("Username and password are required", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(empty).nextStartedActivity)
    }
}
