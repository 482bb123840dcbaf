/*
 * Shows a form that either creates a new user or edits an existing one, depending on whether the
 * launching intent carries an "id" extra. In create mode onCreate asks the server for the next id
 * to show, while in edit mode it fills the fields from intent extras. saveUser checks the fields
 * on the main thread, then posts them as a URL-encoded form to the add or update endpoint on a
 * one-off background executor. The JSON reply comes back to the main thread through a Handler for
 * toasts and finish(). The mode flag and edit ids are set once in onCreate and read later by
 * saveUser, and both network methods read admin_id from the AdminPrefs preferences.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

class AddUserActivity : AppCompatActivity() {

    private lateinit var etId: TextInputEditText
    private lateinit var etName: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etCompensation: TextInputEditText
    private lateinit var etTutRatio: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var switchStatus: Switch
    private lateinit var btnSave: Button
    private lateinit var btnBack: ImageView
    private lateinit var btnTogglePassword: ImageView
    /**
     * Flipped by the eye button; it starts false, so the field keeps the input type the layout
     * gives it until the first tap.
     */
    private var isPasswordVisible = false
    
    /**
     * Each endpoint is BACKEND_URL with the script name appended directly; no separator is added
     * here.
     */
    private val ADD_USER_URL = "${BACKEND_URL}add_user.php"
    private val UPDATE_USER_URL = "${BACKEND_URL}update_user.php"
    private val GET_NEXT_ID_URL = "${BACKEND_URL}get_next_user_id.php"
    /**
     * These are set only in onCreate when the intent has an "id" extra, and -1 marks create mode.
     * editId is what saveUser sends as id, while editDisplayId is only shown in etId.
     */
    private var isEditMode = false
    private var editId = -1
    private var editDisplayId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)

        etId = findViewById(R.id.etId)
        etName = findViewById(R.id.etName)
        etCommission = findViewById(R.id.etCommission)
        etCompensation = findViewById(R.id.etCompensation)
        etTutRatio = findViewById(R.id.etTutRatio)
        etPassword = findViewById(R.id.etPassword)
        switchStatus = findViewById(R.id.switchStatus)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        btnTogglePassword = findViewById(R.id.btnTogglePassword)

        // Changing inputType switches between masked and visible text, and the icon tint follows
        // the state. Afterwards the cursor is put back at the end of the current text so typing
        // continues there.
        btnTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                btnTogglePassword.setColorFilter(resources.getColor(R.color.blue_primary, theme))
            } else {
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                btnTogglePassword.setColorFilter(resources.getColor(R.color.text_grey, theme))
            }
            etPassword.setSelection(etPassword.text?.length ?: 0)
        }

        // Check for Edit Mode
        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", -1)
            editDisplayId = intent.getIntExtra("display_id", editId)
            etId.setText(editDisplayId.toString())
            etName.setText(intent.getStringExtra("username"))
            etCommission.setText(intent.getIntExtra("commission", 0).toString())
            etCompensation.setText(intent.getIntExtra("compensation", 85).toString())
            etTutRatio.setText(intent.getIntExtra("tut_ratio", 0).toString())
            etPassword.setText(intent.getStringExtra("password") ?: "")
            switchStatus.isChecked = intent.getBooleanExtra("is_active", true)
        } else {
            // Generation Mode: Fetch next ID from server
            fetchNextId()
        }

        btnBack.setOnClickListener {
            finish()
        }

        btnSave.setOnClickListener {
            saveUser()
        }
    }

    /**
     * Each call creates a fresh single-thread executor. Calling shutdown() right after execute
     * lets the queued task run to the end and then releases the thread. Only the etId update goes
     * through the main-looper handler.
     */
    private fun fetchNextId() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val sharedPref = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = sharedPref.getInt("admin_id", 0)
                
                // admin_id defaults to 0 when unset, and only a positive value is added as a query
                // parameter; for example, 7 gives "?admin_id=7".
                val targetUrl = if (adminId > 0) "$GET_NEXT_ID_URL?admin_id=$adminId" else GET_NEXT_ID_URL
                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                // A status other than 200, a reply whose status is not "success", or a parse error
                // leaves etId unchanged.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    
                    handler.post {
                        try {
                            val jsonResponse = JSONObject(response)
                            if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                                val nextId = jsonResponse.getInt("next_id")
                                etId.setText(nextId.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * The checks run in order, and the first failure shows a toast and returns: required fields,
     * then password in create mode, then the three numeric ranges, then password length.
     */
    private fun saveUser() {
        val name = etName.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val compensationStr = etCompensation.text.toString().trim()
        val tutRatioStr = etTutRatio.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val isActive = switchStatus.isChecked

        if (name.isEmpty() || commissionStr.isEmpty() || compensationStr.isEmpty() || tutRatioStr.isEmpty()) {
            Toast.makeText(this, "Name, Commission, Compensation and Tut Ratio are required", Toast.LENGTH_SHORT).show()
            return
        }

        // In edit mode an empty password passes and is still posted as an empty password value.
        if (!isEditMode && password.isEmpty()) {
            Toast.makeText(this, "Password is required", Toast.LENGTH_SHORT).show()
            return
        }

        // toIntOrNull returns null for non-digits and for values beyond Int, so "12a" fails here.
        // "101" parses but is outside 0..100, so it fails too. Both bounds are inclusive.
        val commissionRate = commissionStr.toIntOrNull()
        if (commissionRate == null || commissionRate !in 0..100) {
            Toast.makeText(this, "Commission must be between 0 and 100", Toast.LENGTH_SHORT).show()
            return
        }

        val compensationRate = compensationStr.toIntOrNull()
        if (compensationRate == null || compensationRate !in 0..999) {
            Toast.makeText(this, "Compensation must be between 0 and 999", Toast.LENGTH_SHORT).show()
            return
        }

        val tutRatioVal = tutRatioStr.toIntOrNull()
        if (tutRatioVal == null || tutRatioVal !in 0..999) {
            Toast.makeText(this, "Tut Ratio must be between 0 and 999", Toast.LENGTH_SHORT).show()
            return
        }

        // The trimmed length is what counts, so " ab " has length 2 and fails in create mode.
        if (password.length < 4 && !isEditMode) {
            Toast.makeText(this, "Password must be at least 4 characters", Toast.LENGTH_SHORT).show()
            return
        }


        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // The values read above are captured before the task starts, so edits made while
                // the request runs are not sent.
                val targetUrl = if (isEditMode) UPDATE_USER_URL else ADD_USER_URL
                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                val activeVal = if (isActive) 1 else 0
                val sharedPref = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = sharedPref.getInt("admin_id", 0)
                // The trimmed strings, not the parsed ints, are sent, so "007" goes as 007.
                // is_active is 1 or 0, and admin_id is 0 when not stored.
                var postData = "username=${URLEncoder.encode(name, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}&commission=${URLEncoder.encode(commissionStr, "UTF-8")}&compensation=${URLEncoder.encode(compensationStr, "UTF-8")}&tut_ratio=${URLEncoder.encode(tutRatioStr, "UTF-8")}&is_active=$activeVal&admin_id=$adminId"
                
                if (isEditMode) {
                    // Only edit mode adds id, and it uses the internal editId rather than the
                    // displayed editDisplayId.
                    postData += "&id=$editId"
                }

                // The whole body is written and the stream closed before responseCode is read
                // below.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // On "success" the activity finishes. Any other status shows the server's message
                // field, or "Unknown Error", and keeps the form open.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    
                    handler.post {
                        try {
                            val jsonResponse = JSONObject(response)
                            if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                                val successMsg = if (isEditMode) "User updated successfully" else "User added successfully"
                                Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
                                finish()
                            } else {
                                val msg = if (jsonResponse.has("message")) jsonResponse.getString("message") else "Unknown Error"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                     // A non-200 code only shows a toast with that code, and the form stays open.
                     handler.post {
                        Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Connection and write failures surface as "Network Error" with the exception's
                // message. These include a connect that exceeds the 5000 ms timeout.
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }
}
