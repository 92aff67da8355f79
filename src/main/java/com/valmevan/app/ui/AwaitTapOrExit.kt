/*
 * Calls onExit once a pointer stays down 1500 ms without being lifted or cancelled.
 */
package com.valmevan.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Удержание пальца дольше 1.5с вызывает onExit; быстрый тап — нет. */
internal suspend fun AwaitPointerEventScope.awaitTapOrExit(onExit: () -> Unit) {
    awaitFirstDown()
    var timedOut = true
    withTimeoutOrNull(1500) {
        waitForUpOrCancellation()
        // Reached on a lift or a cancellation alike; a timeout cuts the block short first, so
        // timedOut stays true.
        timedOut = false
    }
    if (timedOut) onExit()
}
