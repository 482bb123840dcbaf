/*
 * Base for admin screens that list backend rows: a subclass supplies a title, a GET endpoint, an
 * add screen and showRows. onCreate reads the signed-in admin_id from the AdminPrefs preferences
 * and wires the back and add buttons. onResume calls load, so the list refreshes after the user
 * returns from an add or edit screen. load and post each run one request on a new single-thread
 * executor and hand results back through a main-looper Handler, so showRows and post's callback
 * run on the UI thread.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * A titled list (activity_list) of the signed-in admin's rows from the backend's [endpoint],
 * reloaded on resume; its add button opens [addScreen].
 */
abstract class AdminListActivity(
    private val title: String,
    private val endpoint: String,
    private val addScreen: Class<*>
) : AppCompatActivity() {

    protected lateinit var recyclerView: RecyclerView
    /**
     * Defaults to 0 when no login has stored admin_id, and it goes into every query and form these
     * screens send.
     */
    protected var adminId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        adminId = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).getInt("admin_id", 0)
        findViewById<TextView>(R.id.tvTitle).text = title
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener { startActivity(Intent(this, addScreen)) }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    /** Shows the rows of the endpoint's "data" array, on the main thread. */
    protected abstract fun showRows(rows: List<JSONObject>)

    /**
     * Builds "<BACKEND_URL><endpoint>?admin_id=<id>", for example get_users.php?admin_id=7. Only a
     * 200 response whose status is "success" reaches showRows. A non-200 code, another status, a
     * missing "data" array or a parse error is printed, and the screen keeps its old rows.
     */
    protected fun load() {
        val handler = Handler(Looper.getMainLooper())
        Executors.newSingleThreadExecutor().execute {
            try {
                val conn = URL("${BACKEND_URL}$endpoint?admin_id=$adminId").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                if (conn.responseCode == 200) {
                    val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    if (json.optString("status") == "success") {
                        val data = json.getJSONArray("data")
                        val rows = (0 until data.length()).map { data.getJSONObject(it) }
                        handler.post { showRows(rows) }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** Posts a form to the backend; done learns on the main thread whether it answered "success". */
    protected fun post(target: String, postData: String, done: (Boolean) -> Unit = {}) {
        val handler = Handler(Looper.getMainLooper())
        Executors.newSingleThreadExecutor().execute {
            // ok is false on any exception, a non-200 code or a status other than "success". done
            // is posted in every case, so callers such as the delete dialog always get an answer.
            val ok = try {
                val conn = URL("${BACKEND_URL}$target").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(postData.toByteArray()) }
                conn.responseCode == 200 &&
                    JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("status") == "success"
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            handler.post { done(ok) }
        }
    }
}
