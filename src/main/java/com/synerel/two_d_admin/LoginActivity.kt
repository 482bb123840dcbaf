/*
 * Signs the admin in. The button checks that both trimmed fields are non-empty, then login posts
 * them form-encoded to admin_login.php on a background executor. The response is handled on the
 * main thread. A "success" status stores admin_id and username in the AdminPrefs preferences that
 * the list, profile and summary screens read, then opens AdminActivity. Other statuses, non-200
 * codes, bad JSON and network failures each end in a toast.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/** Sign-in: the backend checks the admin's name and password; the dashboard opens on top. */
class LoginActivity : AppCompatActivity() {

    private val LOGIN_URL = "${BACKEND_URL}admin_login.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val username = etUsername.text.toString().trim()
            // The password is trimmed too, so leading or trailing spaces are never sent.
            val password = etPassword.text.toString().trim()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Username and password are required", Toast.LENGTH_SHORT).show()
            } else {
                login(username, password)
            }
        }
    }

    private fun login(username: String, password: String) {
        val handler = Handler(Looper.getMainLooper())
        Executors.newSingleThreadExecutor().execute {
            try {
                val conn = URL(LOGIN_URL).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // URLEncoder keeps '&' and '=' in a name or password from splitting the form
                // fields; for example "a&b" is sent as "a%26b".
                val postData = "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
                conn.outputStream.use { it.write(postData.toByteArray()) }

                val responseCode = conn.responseCode
                // The body is read here, off the main thread; only the code and the text cross
                // over to the handler.
                val responseText = if (responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else ""
                handler.post {
                    if (responseCode != 200) {
                        Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show()
                        return@post
                    }
                    try {
                        val json = JSONObject(responseText)
                        // If a success response lacks admin_id or username, getInt or getString
                        // throws before apply. The catch then shows "Invalid Response" and nothing
                        // is stored.
                        if (json.has("status") && json.getString("status") == "success") {
                            getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
                                .putInt("admin_id", json.getInt("admin_id"))
                                .putString("username", json.getString("username"))
                                .apply()
                            // LoginActivity is not finished here, so back from the dashboard
                            // returns to this screen.
                            startActivity(Intent(this, AdminActivity::class.java))
                        } else {
                            Toast.makeText(this, json.optString("message", "Login failed"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Covers connect timeouts after 10 seconds as well as unreachable hosts; the
                // exception's message goes into the toast.
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
