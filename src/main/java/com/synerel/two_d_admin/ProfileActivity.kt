package com.synerel.two_d_admin

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** The signed-in admin's name and id. */
class ProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // "admin" and 0 show when no sign-in has stored these values.
        findViewById<TextView>(R.id.tvName).text = prefs.getString("username", "admin")
        findViewById<TextView>(R.id.tvId).text = "ID: ${prefs.getInt("admin_id", 0)}"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }
}
