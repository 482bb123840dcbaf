/*
 * Shows one sub-user's combined numbers and amounts in a table, fetched from the backend, with the
 * current winning number and its related "tut" numbers highlighted and moved to the top. Each load
 * runs in two steps: fetchWinningNumber reads the selected session from shared preferences and
 * sets winningNumber and tutNumbers, then its callback runs fetchNumbers, whose response
 * parseNumbers turns into table rows. Network calls run on a single-thread executor, and results
 * are posted back to the main looper, so all fields and views change only on the UI thread. The
 * rows are also kept in numbersData so copyToClipboard can rebuild them as tab-separated text.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.concurrent.Executors
import kotlin.comparisons.compareBy
import org.json.JSONArray
import org.json.JSONObject

class AdminCombinedNumbersActivity : AppCompatActivity() {

    private val BASE_URL = BACKEND_URL
    /**
     * Read from the launching intent and defaulting to 0, so a missing extra still sends
     * sub_user_id=0 to the server.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""

    private lateinit var tableLayout: TableLayout
    private lateinit var tvTotal: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnCopy: ImageView
    private lateinit var tvTitle: TextView

    /**
     * Mirrors the rendered rows as (display index starting at 1, number, amount) in sorted order;
     * copyToClipboard reads only this list, never the views.
     */
    private var numbersData: MutableList<Triple<Int, String, Int>> = mutableListOf()
    /**
     * Stays empty until a winning number is fetched, and keeps its last value when a later fetch
     * finds none, since only the success path assigns it.
     */
    private var winningNumber: String = ""
    /**
     * Derived from winningNumber by calculateTutNumbers and replaced together with it.
     */
    private var tutNumbers: Set<String> = emptySet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_combined_numbers)

        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""

        initViews()
        fetchWinningNumberThenData()
    }

    override fun onResume() {
        super.onResume()
        // Refresh data when resuming
        fetchWinningNumberThenData()
    }

    /**
     * The callback form makes the winner and tut set ready before parseNumbers sorts and colours
     * rows, because both depend on them.
     */
    private fun fetchWinningNumberThenData() {
        fetchWinningNumber {
            fetchNumbers()
        }
    }

    private fun initViews() {
        tableLayout = findViewById(R.id.tableLayout)
        tvTotal = findViewById(R.id.tvTotal)
        btnBack = findViewById(R.id.btnBack)
        btnCopy = findViewById(R.id.btnCopy)
        tvTitle = findViewById(R.id.tvTitle)

        tvTitle.text = "$subUserName - ဂဏန်းများ"

        btnBack.setOnClickListener { finish() }
        btnCopy.setOnClickListener { copyToClipboard() }
    }

    private fun fetchNumbers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Reading inputStream on a non-2xx status throws an IOException in
                // HttpURLConnection, which falls to the catch and shows an error Toast instead of
                // parsing.
                val url = URL("${BASE_URL}get_combined_numbers.php?sub_user_id=$subUserId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                val response = conn.inputStream.bufferedReader().readText()
                conn.disconnect()

                handler.post { parseNumbers(response) }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread; missing keys make getString/getInt throw JSONException, reported as
     * "Parse Error".
     */
    private fun parseNumbers(response: String) {
        try {
            if (response.isBlank()) {
                Toast.makeText(this, "Empty Response", Toast.LENGTH_SHORT).show()
                return
            }
            val json = JSONObject(response)
            if (json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val grandTotal = json.getInt("grand_total")
                
                // Old rows and data are cleared only once the status is "success", so a failed or
                // blank response leaves the previous table on screen.
                numbersData.clear()
                tableLayout.removeAllViews()
                addHeaderRow()

                val dataList = ArrayList<Pair<String, Int>>()
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val number = item.getString("number")
                    val amount = item.getInt("amount")
                    dataList.add(Pair(number, amount))
                }

                // Orders by group (winner 0, tut 1, others 2), then by number as a string. With
                // winner "123", input 045, 321, 124, 123 becomes 123, 124, 321, 045.
                val sortedData = dataList.sortedWith(
                    compareBy({
                        when {
                            it.first == winningNumber -> 0 // Winner
                            tutNumbers.contains(it.first) -> 1 // Tut
                            else -> 2 // Others
                        }
                    }, { it.first })
                )

                // Indices are taken after sorting, so the displayed serial numbers follow the
                // sorted order, not the server's order.
                sortedData.forEachIndexed { index, (number, amount) ->
                    numbersData.add(Triple(index + 1, number, amount))
                    addDataRow(index + 1, number, amount)
                }

                val df = DecimalFormat("#,###")
                // The total shown is the server's grand_total, not a sum of the parsed rows.
                tvTotal.text = "စုစုပေါင်း: ${df.format(grandTotal)} Ks"
            } else {
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun addHeaderRow() {
        val row = TableRow(this)
        row.setBackgroundColor(0xFF1976D2.toInt())
        row.setPadding(8, 12, 8, 12)

        val headers = listOf("\u1005\u1025\u103a", "ဂဏန်းများ", "ငွေပမာဏ")
        // These weights match the ones in addDataRow, so header and data columns line up; width 0
        // with a weight lets columns share the row width by ratio.
        val weights = listOf(0.5f, 1f, 1f)

        headers.forEachIndexed { index, text ->
            val tv = TextView(this)
            tv.text = text
            tv.setTextColor(Color.WHITE)
            tv.textSize = 14f
            tv.gravity = Gravity.CENTER
            val params = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, weights[index])
            tv.layoutParams = params
            row.addView(tv)
        }

        tableLayout.addView(row)
    }

    private fun addDataRow(index: Int, number: String, amount: Int) {
        val row = TableRow(this)
        // Winner colouring takes precedence over tut, and both over striping. Because index starts
        // at 1, even rows (2, 4, ...) get the grey stripe and odd rows stay white.
        val bgColor = when {
            number == winningNumber -> 0xFFFFCDD2.toInt()
            tutNumbers.contains(number) -> 0xFFFFF9C4.toInt()
            index % 2 == 0 -> 0xFFF5F5F5.toInt()
            else -> Color.WHITE
        }
        row.setBackgroundColor(bgColor)
        row.setPadding(8, 10, 8, 10)

        val df = DecimalFormat("#,###")

        val tvIndex = TextView(this)
        tvIndex.text = index.toString()
        tvIndex.setTextColor(0xFF333333.toInt())
        tvIndex.textSize = 14f
        tvIndex.gravity = Gravity.CENTER
        tvIndex.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f)
        row.addView(tvIndex)

        val tvNumber = TextView(this)
        tvNumber.text = if (number == winningNumber) "\ud83c\udfc6 $number" else number
        tvNumber.setTextColor(0xFF333333.toInt())
        tvNumber.textSize = 14f
        tvNumber.gravity = Gravity.CENTER
        tvNumber.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f)
        if (number == winningNumber) tvNumber.setTypeface(null, Typeface.BOLD)
        row.addView(tvNumber)

        val tvAmount = TextView(this)
        tvAmount.text = df.format(amount)
        tvAmount.setTextColor(0xFF333333.toInt())
        tvAmount.textSize = 14f
        tvAmount.gravity = Gravity.CENTER
        tvAmount.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(tvAmount)

        tableLayout.addView(row)
    }

    private fun copyToClipboard() {
        val sb = StringBuilder()
        sb.append("$subUserName - ဂဏန်းများ\n")
        sb.append("━━━━━━━━━━━━━━━━━━━━\n")
        sb.append("\u1005\u1025\u103a\tဂဏန်း\tငွေပမာဏ\n")
        sb.append("━━━━━━━━━━━━━━━━━━━━\n")

        val df = DecimalFormat("#,###")
        // Sums the amounts of the copied rows locally rather than reusing grand_total from the
        // server.
        var total = 0
        for ((index, number, amount) in numbersData) {
            sb.append("$index\t$number\t${df.format(amount)}\n")
            total += amount
        }
        sb.append("━━━━━━━━━━━━━━━━━━━━\n")
        sb.append("စုစုပေါင်း: ${df.format(total)} Ks")

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Numbers", sb.toString())
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "ကော်ပီကူးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    /**
     * Each outcome (no session selected, non-200 status, non-success status, blank number,
     * exception) posts onComplete to the main thread, so the numbers are still fetched without a
     * winner.
     */
    private fun fetchWinningNumber(onComplete: () -> Unit) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                // A session id of 0 or less means none is selected; the request is skipped and the
                // current winner is kept.
                val timeId = prefs.getInt("selected_time_id", 0)
                if (timeId <= 0) {
                    handler.post { onComplete() }
                    return@execute
                }

                val url = URL("${BASE_URL}get_winning_numbers.php?session_id=$timeId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(response)
                    if (json.has("status") && json.getString("status") == "success") {
                        val dataObj = json.optJSONObject("data")
                        val dataArray = json.optJSONArray("data")
                        // Accepts "data" either as an object with "number" or as an array whose
                        // first element has "number"; anything else yields "" and leaves the
                        // winner unchanged.
                        val number = when {
                            dataObj != null && dataObj.has("number") ->
                                dataObj.getString("number")
                            dataArray != null && dataArray.length() > 0 ->
                                dataArray.getJSONObject(0).getString("number")
                            else -> ""
                        }

                        if (number.isNotBlank()) {
                            // The fields are assigned inside the posted block, so they are updated
                            // on the main thread before onComplete starts fetchNumbers.
                            handler.post {
                                winningNumber = number
                                tutNumbers = calculateTutNumbers(winningNumber)
                                Log.d("WinningNumber", "Fetched: $winningNumber, Tut: $tutNumbers")
                                onComplete()
                            }
                        } else {
                            handler.post { onComplete() }
                        }
                    } else {
                        handler.post { onComplete() }
                    }
                } else {
                    handler.post { onComplete() }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { onComplete() }
            }
        }
        executor.shutdown()
    }

    /**
     * Builds the set of three-character numbers linked to the winner: every reordering of its
     * digits plus its numeric neighbours, excluding the winner itself. For "123" this gives 132,
     * 213, 231, 312, 321, 122, 124. For "112" the duplicate permutations merge, giving 121, 211,
     * 111, 113.
     */
    private fun calculateTutNumbers(winningNum: String): Set<String> {
        val result = mutableSetOf<String>()
        // Only three-character numbers have tut numbers; any other length yields an empty set.
        if (winningNum.length != 3) return result

        val charList = winningNum.toList()
        result.addAll(permute(charList).map { it.joinToString("") })

        // Neighbors (+1, -1)
        try {
            // If the text is not numeric, toInt throws and only the permutations are kept.
            val num = winningNum.toInt()
            // The bounds keep neighbours within 000–999 without wrapping, so "000" adds only 001
            // and "999" adds only 998; %03d restores leading zeros.
            if (num > 0) result.add("%03d".format(num - 1))
            if (num < 999) result.add("%03d".format(num + 1))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Removes the winner, which always appears among its own permutations.
        result.remove(winningNum)
        return result
    }

    // Permutations
    private fun <T> permute(list: List<T>): List<List<T>> {
        // A list of size 0 or 1 has only itself as a permutation; this ends the recursion.
        if (list.size <= 1) return listOf(list)
        val result = mutableListOf<List<T>>()
        for (i in list.indices) {
            val item = list[i]
            val remaining = list.filterIndexed { index, _ -> index != i }
            for (p in permute(remaining)) {
                result.add(listOf(item) + p)
            }
        }
        return result
    }
}
