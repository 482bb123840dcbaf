package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/** The admin's agents with their figures: edit, delete, combined numbers and add. */
class UserListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private var adminId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        adminId = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).getInt("admin_id", 0)
        findViewById<TextView>(R.id.tvTitle).text = "Users"
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            startActivity(Intent(this, AddUserActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        loadUsers()
    }

    private fun loadUsers() {
        val handler = Handler(Looper.getMainLooper())
        Executors.newSingleThreadExecutor().execute {
            try {
                val conn = URL("${BACKEND_URL}get_users.php?admin_id=$adminId").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                if (conn.responseCode == 200) {
                    val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    if (json.optString("status") == "success") {
                        val data = json.getJSONArray("data")
                        val users = (0 until data.length()).map { i ->
                            val o = data.getJSONObject(i)
                            User(
                                id = o.getInt("id"),
                                displayId = o.optInt("display_id"),
                                username = o.getString("username"),
                                commissionRate = o.optInt("commission"),
                                compensation = o.optInt("compensation"),
                                tutRatio = o.optInt("tut_ratio"),
                                isActive = o.optInt("is_active") == 1,
                                password = o.optString("password"),
                                totalSales = o.optDouble("total_sales", 0.0),
                                commissionAmount = o.optDouble("commission_amount", 0.0),
                                netAmount = o.optDouble("net_amount", 0.0)
                            )
                        }
                        handler.post { showUsers(users) }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showUsers(users: List<User>) {
        recyclerView.adapter = UserAdapter(
            users,
            onToggle = { _, _ -> },
            onEdit = { user ->
                startActivity(Intent(this, AddUserActivity::class.java)
                    .putExtra("id", user.id)
                    .putExtra("display_id", user.displayId)
                    .putExtra("username", user.username)
                    .putExtra("commission", user.commissionRate)
                    .putExtra("compensation", user.compensation)
                    .putExtra("tut_ratio", user.tutRatio)
                    .putExtra("password", user.password)
                    .putExtra("is_active", user.isActive))
            },
            onDelete = { user -> confirmDelete(user) },
            onSubUserClick = { user ->
                startActivity(Intent(this, AdminCombinedNumbersActivity::class.java)
                    .putExtra("sub_user_id", user.id)
                    .putExtra("sub_user_name", user.username))
            }
        )
    }

    private fun confirmDelete(user: User) {
        AlertDialog.Builder(this)
            .setTitle("Delete")
            .setMessage("Delete ${user.username}?")
            .setPositiveButton("Delete") { _, _ -> deleteUser(user) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun deleteUser(user: User) {
        val handler = Handler(Looper.getMainLooper())
        Executors.newSingleThreadExecutor().execute {
            try {
                val conn = URL("${BACKEND_URL}delete_user.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write("id=${user.id}&admin_id=$adminId".toByteArray()) }
                val ok = conn.responseCode == 200 &&
                    JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("status") == "success"
                handler.post {
                    Toast.makeText(this, if (ok) "Deleted" else "Delete failed", Toast.LENGTH_SHORT).show()
                    loadUsers()
                }
            } catch (e: Exception) {
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
