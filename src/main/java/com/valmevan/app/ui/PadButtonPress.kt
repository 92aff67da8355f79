package com.valmevan.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

/**
 * Нажатие на кнопку пада: отмечает нажатие, вызывает `onDown()`, ждёт отпускания
 * (`tryAwaitRelease()`) и снимает отметку.
 */
internal suspend fun PressGestureScope.handlePadPress(
    pressed: MutableState<Boolean>,
    onDown: () -> Unit,
) {
    pressed.value = true
    onDown()
    // Returns on release or on gesture cancel; both clear the flag below.
    tryAwaitRelease()
    pressed.value = false
}
