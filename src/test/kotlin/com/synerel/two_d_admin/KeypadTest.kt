/*
 * Tests KeypadActionHandler without Android. The test owns every Compose state the handler reads
 * and writes, passes them in, and then sends key names such as "OK", "/", "ENTER", "DELETE" and
 * "DELETE_ALL" the way a screen would. After each key it inspects the shared states, the committed
 * batches, and the flat entries list with its running total. expandToEntries is also checked
 * directly for how keywords, reverse entries and slash-joined numbers expand.
 */
package com.synerel.two_d_admin

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.synerel.two_d_admin.keypad.ActiveField
import com.synerel.two_d_admin.keypad.Batch
import com.synerel.two_d_admin.keypad.KeypadActionHandler
import com.synerel.two_d_admin.keypad.ShowKeywordsToggle
import com.synerel.two_d_admin.keypad.UiEntry
import com.synerel.two_d_admin.keypad.expandToEntries
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The keypad's states and actions, driven as a screen would drive them. */
class KeypadTest {
    private val batches = mutableStateListOf<Batch>()
    private val activeField = mutableStateOf(ActiveField.Number)
    private val number = mutableStateOf("")
    private val editingReverse = mutableStateOf(false)
    private val reverseAmount = mutableStateOf("")
    private val amount = mutableStateOf("")
    private val isReverse = mutableStateOf(false)
    private val keyword = mutableStateOf<String?>(null)
    private val useSlash = mutableStateOf(false)
    private val original = mutableStateOf("")
    private val entries = mutableStateListOf<UiEntry>()
    private val total = mutableStateOf(0)
    /**
     * The argument order must match the constructor, and the last state is passed fresh and never
     * inspected.
     */
    private val handler = KeypadActionHandler(batches, activeField, number, editingReverse, reverseAmount, amount,
        isReverse, keyword, useSlash, original, entries, total, mutableStateOf(false))

    /**
     * Reduces the shown entries to (number, amount) pairs for comparison.
     */
    private fun shown() = entries.map { it.number to it.amount }

    @Test
    fun okExpandsPlainAndReverseEntriesIntoOneBatchAndResetsTheInput() {
        number.value = "123"; amount.value = "100"
        // OK commits the input as a batch, adds it to the entries and the total, and clears the
        // number with the Number field active again.
        handler("OK")
        assertEquals(listOf("123" to 100), shown())
        assertEquals(100, total.value)
        assertEquals("" to ActiveField.Number, number.value to activeField.value)

        number.value = "123"; activeField.value = ActiveField.Amount; amount.value = "100"
        // "/" while the Amount field is active turns on reverse and switches editing to the
        // reverse amount.
        handler("/")
        assertTrue(isReverse.value && editingReverse.value)
        reverseAmount.value = "50"
        handler("OK")
        // The typed number keeps the main amount, and each of its five other digit orders gets the
        // reverse amount.
        assertEquals(listOf("123" to 100, "132" to 50, "213" to 50, "231" to 50, "312" to 50, "321" to 50), batches[1].entries)
        assertEquals(2, batches.size)
        assertTrue(entries.drop(1).all { it.batchId == batches[1].id } && batches[0].id != batches[1].id)
        // The total is 100 from the first batch, plus 100 for 123, plus 5 × 50 for the
        // permutations, which makes 450.
        assertEquals(100 + 100 + 5 * 50, total.value)
        handler("DELETE_ALL")
        // DELETE_ALL clears only the input, so committed batches and the total stay.
        assertEquals(2 to 450, batches.size to total.value)
    }

    @Test
    fun keywordsExpandToTheirNumbers() {
        // "1234" with this keyword gives 24 distinct numbers.
        assertEquals(24, expandToEntries("1234", "ခွေ", 10, 0, false, false).toSet().size)
        assertEquals(27, expandToEntries("123", "ခွေပူး", 10, 0, false, false).size)
        assertEquals(listOf("012", "212", "412", "612", "812"), expandToEntries("12", "စုံရှေ့ကပ်", 10, 0, false, false).map { it.first })
        assertEquals(listOf("121", "123", "125", "127", "129"), expandToEntries("12", "မနောက်ကပ်", 10, 0, false, false).map { it.first })
        assertEquals(10, expandToEntries("12", "စုံရှေ့နောက်", 10, 0, false, false).size)
        // Each slash-separated number gets the amount, and the trailing slash adds nothing.
        assertEquals(listOf("123" to 5, "456" to 5), expandToEntries("123/456/", "အကပ်", 5, 0, false, false))
        assertEquals(listOf("123" to 100, "132" to 100), expandToEntries("123", null, 100, 0, true, false).take(2))
        // Each of these cases expands to nothing: a two-digit number with no keyword, a slash list
        // with a two-digit part, a two-digit number with the keyword that gave 24 above, and an
        // amount of 0.
        assertTrue(expandToEntries("12", null, 100, 0, false, false).isEmpty())
        assertTrue(expandToEntries("123/45", "အကပ်", 5, 0, false, false).isEmpty())
        assertTrue(expandToEntries("12", "ခွေ", 5, 0, false, false).isEmpty())
        assertTrue(expandToEntries("123", null, 0, 0, false, false).isEmpty())
    }

    @Test
    fun slashJoinsKeywordNumbersOnceAndDeleteAndOkWithoutAmountKeepInput() {
        keyword.value = "အကပ်"; number.value = "123"
        // A second "/" right after the first adds nothing.
        handler("/"); handler("/")
        assertEquals("123/", number.value)
        handler("ENTER")
        assertEquals(ActiveField.Amount, activeField.value)
        handler("OK")
        // OK with no amount commits nothing and leaves the input as typed.
        assertEquals("123/" to 0, number.value to batches.size)

        amount.value = "250"
        handler("DELETE")
        // DELETE removes the last character of whichever field is active.
        assertEquals("25", amount.value)
        activeField.value = ActiveField.Number
        handler("DELETE")
        assertEquals("123", number.value)

        handler("DELETE_ALL")
        assertEquals(listOf("", "", null), listOf(number.value, amount.value, keyword.value))

        val show = mutableStateOf(false)
        // The toggle is a function object, and calling it flips the state.
        ShowKeywordsToggle(show)()
        assertTrue(show.value)
    }
}
