/*
 * Lists the admin's sales times from get_times.php through AdminListActivity and turns each JSON
 * row into a TimeSetting for TimeAdapter. Each row shows its time, commission, ratio and tut
 * ratio. Its switch posts the new active state to update_time.php, and a tap opens AddTimeActivity
 * with the row's values as extras for editing. Rows are rebuilt from the backend on every resume.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/** The admin's sales times: the active switch, edit on tap, and add. */
class TimeSettingActivity : AdminListActivity("Times", "get_times.php", AddTimeActivity::class.java) {

    override fun showRows(rows: List<JSONObject>) {
        // id, time, commission and ratio are required, since getInt and getString throw if they
        // are missing. tut_ratio and is_active default to 0, so a row without is_active shows as
        // inactive.
        recyclerView.adapter = TimeAdapter(rows.map { o ->
            TimeSetting(o.getInt("id"), o.getString("time"), o.getInt("commission"), o.getInt("ratio"),
                o.optInt("tut_ratio"), o.optInt("is_active") == 1)
        })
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
            // Clearing the listener before setting isChecked keeps a recycled holder's old
            // listener from firing and posting an update for the previous row.
            holder.switchActive.setOnCheckedChangeListener(null)
            holder.switchActive.isChecked = setting.isActive
            holder.switchActive.setOnCheckedChangeListener { _, checked ->
                setting.isActive = checked
                // Sends is_active as 1 or 0 with the row id and admin id, for example
                // id=4&is_active=0&admin_id=7.
                post("update_time.php", "id=${setting.id}&is_active=${if (checked) 1 else 0}&admin_id=$adminId")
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
