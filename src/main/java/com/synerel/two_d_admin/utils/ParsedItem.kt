package com.synerel.two_d_admin.utils

import java.io.Serializable

/**
 * One parsed number with its amount, as listed in a ParseResult.
 */
data class ParsedItem(val number: String, val amount: Int) : Serializable
