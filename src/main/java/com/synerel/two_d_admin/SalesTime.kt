/*
 * Parcelable sales-time settings of name, commission, multiplier and tut values, identified by an
 * id string.
 */
package com.synerel.two_d_admin

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.UUID

@Parcelize
data class SalesTime(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val commission: Double,
    val multiplier: Int,
    val tutRatio: Int = 0,
    val tutPercentage: Int = 10  // default tut percentage
) : Parcelable
