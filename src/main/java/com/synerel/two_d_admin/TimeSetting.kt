/*
 * Pairs a time with commission and ratio settings; only isActive is mutable.
 */
package com.synerel.two_d_admin

data class TimeSetting(
    val id: Int,
    val time: String,
    val commission: Int,
    val ratio: Int,
    val tutRatio: Int = 0,
    var isActive: Boolean = false
)
