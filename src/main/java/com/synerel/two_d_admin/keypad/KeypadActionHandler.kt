/*
 * Turns keypad action strings into edits of shared Compose state: clearing input, switching to
 * amount or reverse-amount entry, trimming characters and committing an entry. Every state holder
 * is passed in, so each action writes to them directly and whatever observes them sees the change.
 * activeField and editingReverse decide which buffer DELETE trims, and "/" and "R" switch between
 * plain and reverse amounts. "OK" rebuilds a text form of the input, expands it into entries,
 * appends a Batch plus one UiEntry per entry, adds to the total, then resets entry state.
 */
package com.synerel.two_d_admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Used as a plain (String) -> Unit callback; it keeps no state of its own.
 */
class KeypadActionHandler(
    private val batches: SnapshotStateList<Batch>,
    private val activeField: MutableState<ActiveField>,
    private val numberInput: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val amountDigits: MutableState<String>,
    private val isReverse: MutableState<Boolean>,
    private val selectedKeyword: MutableState<String?>,
    private val amountUseSlash: MutableState<Boolean>,
    private val originalInputText: MutableState<String>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>,
    private val newAmountExpected: MutableState<Boolean>
): (String) -> Unit {

    /**
     * Action strings not matched below are ignored.
     */
    override fun invoke(action: String) {
        when (action) {
            "DELETE_ALL" -> {
                // Clears only the input being typed; batches, displayEntries and totalAmount keep
                // earlier commits.
                numberInput.value = ""
                amountDigits.value = ""
                reverseAmountDigits.value = ""
                isReverse.value = false
                selectedKeyword.value = null
                activeField.value = ActiveField.Number
                editingReverse.value = false
                amountUseSlash.value = false

            }

            "/" -> {
                // In the amount field a slash starts reverse-amount entry; in the number field it
                // only appends with the "အကပ်" keyword and a typed number.
                if (activeField.value == ActiveField.Amount) {
                    amountUseSlash.value = true
                    isReverse.value = true
                    editingReverse.value = true
                } else if (activeField.value == ActiveField.Number && selectedKeyword.value == "အကပ်" && numberInput.value.isNotEmpty()) {
                    val last = numberInput.value.last()
                    // Prevents doubled slashes: "12" becomes "12/", while "12/" stays unchanged.
                    if (last != '/') numberInput.value += "/"
                }
            }

            "R" -> {
                isReverse.value = !isReverse.value
                // Turning reverse on clears any keyword, so the two are never active together;
                // turning it off ends editing of the reverse amount.
                if (isReverse.value) selectedKeyword.value = null else editingReverse.value = false
                // Moves to the amount field only once a number has been typed.
                if (activeField.value == ActiveField.Number && numberInput.value.isNotEmpty()) activeField.value =
                    ActiveField.Amount
                amountUseSlash.value = false
            }

            "OK" -> {
                // Empty or non-numeric digits count as 0, and a 0 amount is left out of the
                // rebuilt text.
                val amt = amountDigits.value.toIntOrNull() ?: 0
                val rAmt = reverseAmountDigits.value.toIntOrNull() ?: 0

                // re-build original for batch
                val parts = mutableListOf<String>()
                if (numberInput.value.isNotEmpty()) parts.add(numberInput.value)
                val kw = selectedKeyword.value
                if (kw != null) parts.add(kw)
                // For example, number "12", reverse on, amounts 100 and 50 give "12 100 R 50";
                // without reverse, amount 0 gives just "12".
                if (isReverse.value) {
                    if (amt > 0) parts.add(amt.toString())
                    parts.add("R")
                    if (rAmt > 0) parts.add(rAmt.toString())
                } else {
                    if (amt > 0) parts.add(amt.toString())
                }
                originalInputText.value = parts.joinToString(" ")

                val expanded = expandToEntries(
                    numberInput.value, selectedKeyword.value, amt, rAmt, isReverse.value, amountUseSlash.value
                )
                // If expansion yields nothing, no batch is stored and the typed input stays for
                // correction.
                if (expanded.isNotEmpty()) {
                    val b = Batch(originalInputText.value, expanded.toMutableList())
                    batches.add(b)
                    expanded.forEach { (num, a) ->
                        // entry id mixes amount, current time and number hash
                        val uid = a.toLong() xor (System.nanoTime() xor num.hashCode().toLong())
                        // Each UiEntry carries the batch id, linking the displayed row to its
                        // Batch.
                        displayEntries.add(UiEntry(num, a, uid, b.id))
                        // The running total grows by each expanded entry's amount, not by the
                        // typed amount once.
                        totalAmount.value += a
                    }
                    // reset
                    numberInput.value = ""
                    // amountDigits is not cleared here; newAmountExpected is set instead.
                    newAmountExpected.value = true
                    reverseAmountDigits.value = ""
                    isReverse.value = false
                    activeField.value = ActiveField.Number
                    selectedKeyword.value = null
                    editingReverse.value = false
                    amountUseSlash.value = false
                }
            }

            "ENTER" -> {
                // Only the listed keywords, with a typed number, let ENTER move to the amount
                // field; otherwise ENTER does nothing.
                if (activeField.value == ActiveField.Number &&
                    selectedKeyword.value in setOf(
                        "အကပ်",
                        "ခွေ",
                        "ခွေပူး",
                        "စုံရှေ့ကပ်",
                        "စုံနောက်ကပ်",
                        "စုံရှေ့နောက်",
                        "မရှေ့ကပ်",
                        "မနောက်ကပ်",
                        "မရှေ့နောက်"
                    ) && numberInput.value.isNotEmpty()
                ) {
                    activeField.value = ActiveField.Amount
                }
            }

            "DELETE" -> {
                when (activeField.value) {
                    ActiveField.Number -> {
                        if (numberInput.value.isNotEmpty()) numberInput.value = numberInput.value.dropLast(1)
                    }

                    else -> {
                        // Outside the number field, editingReverse picks which amount buffer loses
                        // its last digit.
                        if (editingReverse.value) {
                            if (reverseAmountDigits.value.isNotEmpty()) reverseAmountDigits.value =
                                reverseAmountDigits.value.dropLast(1)
                        } else {
                            if (amountDigits.value.isNotEmpty()) amountDigits.value = amountDigits.value.dropLast(1)
                        }
                    }
                }
            }

            else -> Unit
        }
    }

}
