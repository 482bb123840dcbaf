package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/** The admin's sales times: the active switch, edit on tap, and add. */
class TimeSettingActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private var adminId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        adminId = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).getInt("admin_id", 0)
        findViewById<TextView>(R.id.tvTitle).text = "Times"
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            startActivity(Intent(this, AddTimeActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        loadTimes()
    }

    private fun loadTimes() {
        val handler = Handler(Looper.getMainLooper())
        Executors.newSingleThreadExecutor().execute {
            try {
                val conn = URL("${BACKEND_URL}get_times.php?admin_id=$adminId").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                if (conn.responseCode == 200) {
                    val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    if (json.optString("status") == "success") {
                        val data = json.getJSONArray("data")
                        val times = (0 until data.length()).map { i ->
                            val o = data.getJSONObject(i)
                            TimeSetting(o.getInt("id"), o.getString("time"), o.getInt("commission"), o.getInt("ratio"),
                                o.optInt("tut_ratio"), o.optInt("is_active") == 1)
                        }
                        handler.post { recyclerView.adapter = TimeAdapter(times) }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun updateActive(setting: TimeSetting) {
        Executors.newSingleThreadExecutor().execute {
            try {
                val conn = URL("${BACKEND_URL}update_time.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val postData = "id=${setting.id}&is_active=${if (setting.isActive) 1 else 0}&admin_id=$adminId"
                conn.outputStream.use { it.write(postData.toByteArray()) }
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    inner class TimeAdapter(private val times: List<TimeSetting>) : RecyclerView.Adapter<TimeAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTime: TextView = view.findViewById(R.id.tvTime)
            val tvCommission: TextView = view.findViewById(R.id.tvCommission)
            val tvRatio: TextView = view.findViewById(R.id.tvRatio)
            val tvTutRatio: TextView = view.findViewById(R.id.tvTutRatio)
            val switchActive: Switch = view.findViewById(R.id.switchActive)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_time_setting, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val setting = times[position]
            holder.tvTime.text = setting.time
            holder.tvCommission.text = "${setting.commission}%"
            holder.tvRatio.text = "x${setting.ratio}"
            holder.tvTutRatio.text = "tut x${setting.tutRatio}"
            holder.switchActive.setOnCheckedChangeListener(null)
            holder.switchActive.isChecked = setting.isActive
            holder.switchActive.setOnCheckedChangeListener { _, checked ->
                setting.isActive = checked
                updateActive(setting)
            }
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@TimeSettingActivity, AddTimeActivity::class.java)
                    .putExtra("id", setting.id)
                    .putExtra("time", setting.time)
                    .putExtra("commission", setting.commission)
                    .putExtra("ratio", setting.ratio)
                    .putExtra("tut_ratio", setting.tutRatio))
            }
        }

        override fun getItemCount() = times.size
    }
}
