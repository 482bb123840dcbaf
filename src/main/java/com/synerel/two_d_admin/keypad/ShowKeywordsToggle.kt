/*
 * Flips the shared showKeywords flag each time the callback is invoked.
 */
package com.synerel.two_d_admin.keypad

import androidx.compose.runtime.MutableState

class ShowKeywordsToggle(
    private val showKeywords: MutableState<Boolean>
): () -> Unit {

    override fun invoke() {
        showKeywords.value = !showKeywords.value
    }

}
