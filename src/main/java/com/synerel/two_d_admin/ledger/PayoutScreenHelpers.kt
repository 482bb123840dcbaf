/*
 * Each helper only reads or assigns the value of the MutableState passed in, so callers can use
 * one state without touching its holder. The permutation function is separate and uses no state.
 */
package com.synerel.two_d_admin.ledger

import androidx.compose.runtime.MutableState

// Small read and write helpers for the PayoutScreen's mutable state values,
// plus a recursive function that builds every ordering of a list.

fun readSortByAmount(sortByAmountDelegate: MutableState<Boolean>) =
  sortByAmountDelegate.value

/**
 * Assigning value swaps in a new value, and Compose reads of this state then see it.
 */
fun writeSortByAmount(sortByAmountDelegate: MutableState<Boolean>, value: Boolean) {
  sortByAmountDelegate.value = value
}

private fun readNumberFilter(numberFilterDelegate: MutableState<String>) =
  numberFilterDelegate.value

fun writeNumberFilter(numberFilterDelegate: MutableState<String>, value: String) {
  numberFilterDelegate.value = value
}

private fun writeAggregatedData(
  aggregatedDataDelegate: MutableState<List<Pair<String, Int>>>,
  value: List<Pair<String, Int>>
) {
  aggregatedDataDelegate.value = value
}

private fun readAggregatedData(aggregatedDataDelegate: MutableState<List<Pair<String, Int>>>) =
  aggregatedDataDelegate.value

private fun readIsLoading(isLoadingDelegate: MutableState<Boolean>) = isLoadingDelegate.value

private fun writeIsLoading(isLoadingDelegate: MutableState<Boolean>, value: Boolean) {
  isLoadingDelegate.value = value
}

private fun readIsRefreshing(isRefreshingDelegate: MutableState<Boolean>) =
  isRefreshingDelegate.value

private fun writeIsRefreshing(isRefreshingDelegate: MutableState<Boolean>, value: Boolean) {
  isRefreshingDelegate.value = value
}

// --- State Delegate Helpers ---

fun readWinningNumber(winningNumberDelegate: MutableState<String>) =
  winningNumberDelegate.value

private fun writeWinningNumber(winningNumberDelegate: MutableState<String>, value: String) {
  winningNumberDelegate.value = value
}

fun readTutNumbers(tutNumbersDelegate: MutableState<Set<String>>) = tutNumbersDelegate.value

private fun writeTutNumbers(tutNumbersDelegate: MutableState<Set<String>>, value: Set<String>) {
  tutNumbersDelegate.value = value
}

private fun readRefreshCounter(refreshCounterDelegate: MutableState<Int>) =
  refreshCounterDelegate.value

private fun writeRefreshCounter(refreshCounterDelegate: MutableState<Int>, value: Int) {
  refreshCounterDelegate.value = value
}

/**
 * Recursively calculates all permutations of a list of elements.
 */
fun <T> calculatePermutations(list: List<T>): List<List<T>> {
  // Base case: an empty or one-element list has exactly one ordering, itself, so [] gives [[]] and
  // [a] gives [[a]].
  if (list.size <= 1) return listOf(list)
  val result = mutableListOf<List<T>>()
  for (i in list.indices) {
    val current = list[i]
    // Removes by position, not by value, so equal elements stay distinct; [a, a] therefore yields
    // two identical orderings, not one.
    val remaining = list.filterIndexed { index, _ -> index != i }
    // Each element in turn goes first, followed by every ordering of the rest; for [1, 2, 3],
    // picking 2 gives [2, 1, 3] and [2, 3, 1].
    for (perm in calculatePermutations(remaining)) {
      result.add(listOf(current) + perm)
    }
  }
  // The result holds n factorial lists, grouped by the index of the first element, so size grows
  // very fast with input length.
  return result
}
