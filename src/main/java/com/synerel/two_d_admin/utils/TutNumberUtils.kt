package com.synerel.two_d_admin.utils

object TutNumberUtils {

    /**
     * တုတ်ဂဏန်းများ တွက်ချက်ခြင်း
     * The other orderings of the three digits (excluding the winning number itself),
     * plus the numbers one below and one above it, zero-padded to 3 digits.
     *
     * @param winningNumber 3-digit ထိပ်ဆုံးဆုကြီးဂဏန်း
     * @return တုတ်ဂဏန်းစာရင်း (permutations + ±1 numbers)
     */
    fun calculateTutNumbers(winningNumber: String): List<String> {
        if (winningNumber.length != 3) return emptyList()

        // The set drops repeats: for "112" only "121" and "211" survive, and "111" yields no
        // orderings at all.
        val tutNumbers = mutableSetOf<String>()

        // Step 1: 3-digit permutations (ဂဏန်းတန်းပေါင်း နေရာလဲ)
        val permutations = generatePermutations(winningNumber)
        tutNumbers.addAll(permutations.filter { it != winningNumber })

        // Step 2: neighbouring numbers -1 and +1 (only for numeric input)
        val numberValue = winningNumber.toIntOrNull() ?: return tutNumbers.toList()

        // 000 has no -1 and 999 has no +1
        if (numberValue > 0) {
            // -1 action
            val minus1 = (numberValue - 1).toString().padStart(3, '0')
            tutNumbers.add(minus1)
        }

        if (numberValue < 999) {
            // +1 action
            val plus1 = (numberValue + 1).toString().padStart(3, '0')
            tutNumbers.add(plus1)
        }

        // mutableSetOf keeps insertion order, so the orderings come first, then -1, then +1.
        return tutNumbers.toList()
    }

    /**
     * 3-digit number ၏ 6-permutations ထုတ်ယူပါ
     * ဥပမာ: "124" -> "124", "142", "214", "241", "412", "421"
     */
    private fun generatePermutations(number: String): List<String> {
        if (number.length != 3) return emptyList()

        val digits = number.toCharArray()
        // Repeated digits produce equal strings, so fewer than six entries can come back.
        val permutations = mutableSetOf<String>() // Set ဖြင့် duplicates handle

        // ၆ ပုံဖြင့် ပေါင်းခြင်း
        permutations.add("${digits[0]}${digits[1]}${digits[2]}") // 123
        permutations.add("${digits[0]}${digits[2]}${digits[1]}") // 132
        permutations.add("${digits[1]}${digits[0]}${digits[2]}") // 213
        permutations.add("${digits[1]}${digits[2]}${digits[0]}") // 231
        permutations.add("${digits[2]}${digits[0]}${digits[1]}") // 312
        permutations.add("${digits[2]}${digits[1]}${digits[0]}") // 321

        return permutations.toList()
    }

    /**
     * User ၏ bet ဂဏန်းသည် တုတ်ဂဏန်း ဟုတ် မဟုတ် စစ်ဆေးပါ
     */
    fun isTutNumber(number: String, winningNumber: String): Boolean {
        // The winning number itself is never tut, even though "009" and "010" are neighbours of
        // each other.
        if (number == winningNumber || winningNumber.isEmpty()) return false
        val tutNumbers = calculateTutNumbers(winningNumber)
        return tutNumbers.contains(number)
    }
}
