/*
 * Holds one user's account settings and active flag, plus sales, commission and net figures shown
 * per row.
 */
package com.synerel.two_d_admin

data class User(
    val id: Int,
    val displayId: Int = 0,
    val username: String,
    val commissionRate: Int,
    val compensation: Int,
    val tutRatio: Int = 0,
    var isActive: Boolean,
    val password: String = "",

    // figures
    val totalSales: Double = 0.0,
    val commissionAmount: Double = 0.0,
    val netAmount: Double = 0.0
)
