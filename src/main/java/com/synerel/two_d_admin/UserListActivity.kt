/*
 * Lists the admin's agents from get_users.php through AdminListActivity and maps each row into a
 * User for UserAdapter. Editing passes the editable fields as extras to AddUserActivity, and a
 * sub-user tap opens AdminCombinedNumbersActivity for that agent. Deleting asks for confirmation
 * before posting to delete_user.php.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/** The admin's agents with their figures: edit, delete, combined numbers and add. */
class UserListActivity : AdminListActivity("Users", "get_users.php", AddUserActivity::class.java) {

    override fun showRows(rows: List<JSONObject>) {
        // Only id and username are required. The other fields default to 0, 0.0, false or an empty
        // string when missing.
        val users = rows.map { o ->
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

    /**
     * The toast reports whether the backend answered "success" for the delete.
     */
    private fun confirmDelete(user: User) {
        AlertDialog.Builder(this)
            .setTitle("Delete")
            .setMessage("Delete ${user.username}?")
            .setPositiveButton("Delete") { _, _ ->
                post("delete_user.php", "id=${user.id}&admin_id=$adminId") { ok ->
                    Toast.makeText(this, if (ok) "Deleted" else "Delete failed", Toast.LENGTH_SHORT).show()
                    // The list reloads after every delete attempt, success or failure, so it shows
                    // the backend's current rows either way.
                    load()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
