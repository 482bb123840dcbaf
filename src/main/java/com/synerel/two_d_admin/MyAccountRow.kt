/*
 * Immutable row of a date, time name, winning number and integer profit-or-loss.
 */
package com.synerel.two_d_admin

data class MyAccountRow(
    val date: String,
    val timeName: String,
    val winningNumber: String,
    val profitLoss: Int
)
