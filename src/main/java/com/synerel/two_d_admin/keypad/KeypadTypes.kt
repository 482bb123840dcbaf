package com.synerel.two_d_admin.keypad

import java.util.UUID

/** Which keypad field receives typed digits. */
enum class ActiveField { Number, Amount }

/** One confirmed input line with the entries it expanded to; each batch gets its own id. */
data class Batch(
    val originalText: String,
    val entries: MutableList<Pair<String, Int>>,
    val id: String = UUID.randomUUID().toString()
)

/** One shown entry, tied to the batch it came from. */
data class UiEntry(val number: String, val amount: Int, val id: Long, val batchId: String)

/**
 * These digit pools fill the added front or back position for the even and odd keywords.
 */
private val EVEN = listOf('0', '2', '4', '6', '8')
private val ODD = listOf('1', '3', '5', '7', '9')

/**
 * Expands one keypad input into (number, amount) entries for three-digit numbers. A keyword takes
 * precedence over reverse; malformed input or a zero amount gives an empty list.
 */
fun expandToEntries(
    number: String,
    keyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    useSlash: Boolean
): List<Pair<String, Int>> {
    /**
     * A zero or negative amount gives nothing, before the number is even checked.
     */
    if (amount <= 0) return emptyList()
    val digits = number.filter { it.isDigit() }
    val numbers: List<String> = when (keyword) {
        null -> {
            // Both lengths must be 3, so every character of the number is a digit.
            if (number.length != 3 || digits.length != 3) return emptyList()
            // Reverse, typed as "R" or as "amount/reverse" (useSlash), adds the other digit orders.
            if (!isReverse && !useSlash) return listOf(number to amount)
            // For example, "123" adds 132, 213, 231, 312 and 321, while "112" adds only 121 and
            // 211, because the set drops repeats.
            val others = orders(number.toList(), false).filter { it != number }
            // A reverse amount of 0 or less makes the other orders take the main amount; "123"
            // with 100/50 gives 123=100 and five others at 50.
            val otherAmount = if (reverseAmount > 0) reverseAmount else amount
            return listOf(number to amount) + others.map { it to otherAmount }
        }
        "အကပ်" -> {
            // Empty parts from doubled or trailing slashes are dropped; "123/456/123" gives 123
            // and 456.
            val parts = number.split('/').filter { it.isNotEmpty() }
            if (parts.isEmpty() || parts.any { it.length != 3 || !it.all(Char::isDigit) }) return emptyList()
            parts.distinct()
        }
        "ခွေ", "ခွေပူး" -> {
            // Every character must be a digit.
            if (digits.length != number.length) return emptyList()
            val set = digits.toList().distinct()
            // && binds tighter than ||, so the first keyword needs at least 3 distinct digits and
            // an empty set fails for both. "1234" gives 24 orders; "12" with repeats gives 8.
            if (keyword == "ခွေ" && set.size < 3 || set.isEmpty()) return emptyList()
            orders(set, keyword == "ခွေပူး")
        }
        "စုံရှေ့ကပ်", "မရှေ့ကပ်", "စုံနောက်ကပ်", "မနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့နောက်" -> {
            if (number.length != 2 || digits.length != 2) return emptyList()
            // The keyword is non-null here; its prefix picks the even or odd pool, and its other
            // parts pick front, back or both.
            val pool = if (keyword.startsWith("စုံ")) EVEN else ODD
            // For example, "12" with the even pool in front gives 012, 212, 412, 612 and 812;
            // distinct keeps one copy of a number like 222 that both sides produce.
            val front = if ("ရှေ့" in keyword) pool.map { "$it$number" } else emptyList()
            val back = if ("နောက်" in keyword) pool.map { "$number$it" } else emptyList()
            (front + back).distinct()
        }
        else -> return emptyList()
    }
    /**
     * Every expanded number carries the same amount.
     */
    return numbers.map { it to amount }
}

/** Every three-digit order of the given digits; without repeats each position takes another digit. */
private fun orders(digits: List<Char>, repeats: Boolean): List<String> {
    // The linked set keeps the first-seen order and drops duplicates that repeated digits produce.
    val result = LinkedHashSet<String>()
    for (a in digits.indices) for (b in digits.indices) for (c in digits.indices) {
        if (repeats || (a != b && b != c && a != c)) result.add("${digits[a]}${digits[b]}${digits[c]}")
    }
    return result.toList()
}
