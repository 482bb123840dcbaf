/*
 * Immutable record of a number's break, current and remaining amounts, plus a closed flag.
 */
package com.synerel.two_d_admin

data class NumberItem(
    val number: String,
    val breakAmount: Int,
    val currentAmount: Int,
    val remainingAmount: Int,
    val isClosed: Boolean
)
