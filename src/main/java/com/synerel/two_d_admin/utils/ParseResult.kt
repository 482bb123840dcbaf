/*
 * Holds one parse's outcome: parsed and accepted items, plus rejected and accepted lines.
 */
package com.synerel.two_d_admin.utils

import java.io.Serializable

/**
 * total defaults to 0 and is not computed from the lists.
 */
data class ParseResult(
    val rawItems: List<ParsedItem>,
    val successfulItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val successfulLines: List<String> = emptyList(),
    val total: Int = 0
) : Serializable
