/*
 * Binds a list of users to RecyclerView rows, inflating item_user for each holder and filling it
 * with the user's ID, name, commission rate and formatted figures. The adapter changes no data
 * itself. Add, edit and delete go to the constructor callbacks, a long press copies account
 * details to the clipboard, and btnAkway opens RangeSummaryActivity. The list is read by position
 * on each bind, and its size is the item count.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import java.text.DecimalFormat

/**
 * Takes the user list plus one callback per row action; the last three default to no-ops so
 * callers may omit them.
 */
class UserAdapter(
    private val userList: List<User>,
    private val onToggle: (User, Boolean) -> Unit,
    private val onEdit: (User) -> Unit,
    private val onDelete: (User) -> Unit,
    private val onGananClick: (User) -> Unit = {},
    private val onBaungchaClick: (User) -> Unit = {},
    private val onSubUserClick: (User) -> Unit = {}
) : RecyclerView.Adapter<UserAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates with attachToRoot false so the RecyclerView, not this call, adds the row to its
        // parent.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = userList[position]
        // Groups thousands and drops the fraction, rounding half-even, so 1234567.8 is shown as
        // 1,234,568.
        val df = DecimalFormat("#,###")

        holder.tvId.text = "ID NO: ${user.displayId}"
        holder.tvName.text = "အမည်: ${user.username}"

        holder.tvCommissionRate.text = "ကော်မရှင်: ${user.commissionRate}%"

        holder.btnAdd.setOnClickListener {
            onSubUserClick(user)
        }

        holder.btnEdit.setOnClickListener { view ->
            val popup = PopupMenu(view.context, view)
            popup.menu.add("ပြင်ဆင်မည်")
            popup.menu.add("ဖျက်မည်")
            // Matches on the same literal titles added above, so a title changed in one place must
            // change in both; any other item returns false as unhandled.
            popup.setOnMenuItemClickListener { item ->
                when (item.title) {
                    "ပြင်ဆင်မည်" -> { onEdit(user); true }
                    "ဖျက်မည်" -> { onDelete(user); true }
                    else -> false
                }
            }
            popup.show()
        }

        // A long press copies a plain-text block with display ID, username and password to the
        // clipboard, then returns true so the press is consumed.
        holder.itemView.setOnLongClickListener { view ->
            val accountInfo = """
                
                🔐 AGENT ACCOUNT ( ၀င်ရန် )
                ━━━━━━━━━━━━━━━━━━━━━
                📌 ID NO:                    ${user.displayId}
                👤 အကောင့်အမည်:      ${user.username}
                🔑 လျှို့၀ှက်နံပါတ်:      ${user.password}
                ━━━━━━━━━━━━━━━━━━━━━
                📱 ဤအကောင့်ဖြင့် 3D AGENT APP မှာ LOGIN ၀င်ပါ။
            """.trimIndent()

            val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Agent Account", accountInfo)
            clipboard.setPrimaryClip(clip)

            Toast.makeText(view.context, "✅ အကောင့်အချက်လက် ကော်ပီယူပြီး", Toast.LENGTH_SHORT).show()
            true
        }

        // figures
        holder.tvTotal.text = df.format(user.totalSales)
        holder.tvCommissionAmt.text = df.format(user.commissionAmount)
        holder.tvNet.text = df.format(user.netAmount)

        // Ganan and Baungcha buttons are blanked and disabled
        holder.btnGanan.text = ""
        // Cleared on every bind because holders are recycled, so text or a listener from a
        // previous row cannot carry over.
        holder.btnGanan.isClickable = false
        holder.btnGanan.setOnClickListener(null)
        holder.btnBaungcha.text = ""
        holder.btnBaungcha.isClickable = false
        holder.btnBaungcha.setOnClickListener(null)

        holder.btnAkway.setOnClickListener {
            val ctx = it.context

            val intent = android.content.Intent(ctx, RangeSummaryActivity::class.java)

            // Passes the internal id, not displayId, as user_id.
            intent.putExtra("user_id", user.id)

            // base_date is added only when a selected_date string is stored in AdminPrefs;
            // otherwise the extra is left out.
            val d = ctx.getSharedPreferences("AdminPrefs", android.content.Context.MODE_PRIVATE).getString("selected_date", null)
            if (d != null) {
                intent.putExtra("base_date", d)
            }

            ctx.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = userList.size

    // Looks up each child view once when the holder is created, so binds only set text and
    // listeners.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvCommissionRate: TextView = view.findViewById(R.id.tvCommissionRate)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvCommissionAmt: TextView = view.findViewById(R.id.tvCommissionAmt)
        val tvNet: TextView = view.findViewById(R.id.tvNet)
        val btnAdd: ImageView = view.findViewById(R.id.btnAdd)
        val btnEdit: ImageView = view.findViewById(R.id.btnEdit)
        val tvId: TextView = view.findViewById(R.id.tvId)
        val btnGanan: TextView = view.findViewById(R.id.btnGanan)
        val btnBaungcha: TextView = view.findViewById(R.id.btnBaungcha)
        val btnAkway: TextView = view.findViewById(R.id.btnAkway)
    }
}
