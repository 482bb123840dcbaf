/*
 * Lets an admin add or edit a time setting, made of a time text plus commission, ratio and tut
 * ratio numbers, and posts it to a backend script. onCreate binds the form views. When the
 * starting intent carries an "id" extra, it switches to edit mode and prefills the fields from the
 * extras. The save button runs saveTimeSetting, which validates on the main thread and then sends
 * a form-encoded POST on a background thread, to the update script in edit mode or to the add
 * script otherwise. The reply goes back to the main thread, where handleResponse reads its JSON
 * and closes the screen on success.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class AddTimeActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var btnSave: FloatingActionButton

    private lateinit var etTime: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etRatio: TextInputEditText
    private lateinit var etTutRatio: TextInputEditText

    /**
     * Set only in onCreate; it picks the target URL and decides whether an id field is appended to
     * the request.
     */
    private var isEditMode = false
    /**
     * Stays -1 in add mode and is sent only when isEditMode is true.
     */
    private var editId = -1

    private val API_URL = "${BACKEND_URL}add_time.php"
    private val UPDATE_URL = "${BACKEND_URL}update_time.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            Log.d("AddTimeActivity", "onCreate started")
            setContentView(R.layout.activity_add_time)

            etTime = findViewById(R.id.etTime)
            etCommission = findViewById(R.id.etCommission)
            etRatio = findViewById(R.id.etRatio)
            etTutRatio = findViewById(R.id.etTutRatio)
            btnSave = findViewById(R.id.btnSave)
            btnBack = findViewById(R.id.btnBack)

            // Check for Edit Mode
            if (intent.hasExtra("id")) {
                isEditMode = true
                editId = intent.getIntExtra("id", -1)
                etTime.setText(intent.getStringExtra("time"))
                // Numeric extras default to 0 when absent and are shown as text.
                etCommission.setText(intent.getIntExtra("commission", 0).toString())
                etRatio.setText(intent.getIntExtra("ratio", 0).toString())
                etTutRatio.setText(intent.getIntExtra("tut_ratio", 0).toString())
            }

            btnBack.setOnClickListener { finish() }
            btnSave.setOnClickListener { saveTimeSetting() }

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("AddTimeActivity", "Error in onCreate: ${e.message}")
            Toast.makeText(this, "Error initializing page: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Empty fields stop it first, then each number is range-checked: commission "150" fails
     * 0..100, and ratio "abc" becomes -1 and fails 0..999. Network work starts only after all
     * checks pass.
     */
    private fun saveTimeSetting() {
        val time = etTime.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val ratioStr = etRatio.text.toString().trim()
        val tutRatioStr = etTutRatio.text.toString().trim()

        if (time.isEmpty() || commissionStr.isEmpty() || ratioStr.isEmpty() || tutRatioStr.isEmpty()) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
            return
        }

        // Range validations; text that is not a whole number counts as -1 and so fails its range
        val commission = commissionStr.toIntOrNull() ?: -1
        val ratio = ratioStr.toIntOrNull() ?: -1
        val tutRatio = tutRatioStr.toIntOrNull() ?: -1

        if (commission !in 0..100) {
            Toast.makeText(this, "Commission must be between 0 and 100", Toast.LENGTH_SHORT).show()
            return
        }
        if (ratio !in 0..999) {
            Toast.makeText(this, "Ratio must be between 0 and 999", Toast.LENGTH_SHORT).show()
            return
        }
        if (tutRatio !in 0..999) {
            Toast.makeText(this, "Tut Ratio must be between 0 and 999", Toast.LENGTH_SHORT).show()
            return
        }

        // A new executor is made for each save, and shutdown below lets the queued task finish
        // before the thread ends. The Handler posts results to the main looper so Toasts and
        // finish run on the UI thread.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Admin ID from shared preferences
                val sharedPref = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = sharedPref.getInt("admin_id", 0)

                val targetUrl = if (isEditMode) UPDATE_URL else API_URL
                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Send Data
                val data = buildString {
                    append("time=${URLEncoder.encode(time, "UTF-8")}&")
                    append("commission=${URLEncoder.encode(commissionStr, "UTF-8")}&")
                    append("ratio=${URLEncoder.encode(ratioStr, "UTF-8")}&")
                    append("tut_ratio=${URLEncoder.encode(tutRatioStr, "UTF-8")}&")
                    append("admin_id=$adminId") // Send Admin ID
                    
                    if (isEditMode) {
                        append("&id=$editId")
                    }
                }

                val os = OutputStreamWriter(conn.outputStream)
                os.write(data)
                os.flush()
                os.close()

                // Only HTTP 200 has its body read; any other code is shown as a server error, and
                // exceptions such as timeouts land in the catch below.
                if (conn.responseCode == 200) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleResponse(responseText) }
                } else {
                    handler.post {
                        Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread. Success needs "status" equal to "success"; otherwise it shows
     * "message" if present, and text that is not a JSON object shows Invalid Response while the
     * screen stays open.
     */
    private fun handleResponse(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "Saved Successfully", Toast.LENGTH_SHORT).show()
                finish() // Close this screen
            } else {
                val msg = if(json.has("message")) json.getString("message") else "Unknown Error"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }
}
