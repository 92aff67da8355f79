/*
 * Restores the window when the stage effect is disposed, undoing keep-screen-on, the brightness
 * override and hidden system bars.
 */
package com.valmevan.app.ui

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.jvm.internal.Ref

/**
 * При уходе со сцены восстанавливает окно:
 *  - сбрасывает FLAG_KEEP_SCREEN_ON;
 *  - возвращает яркость к значению по умолчанию (-1);
 *  - снова показывает системные бары.
 */
class StageScreenDisposable(
    private val window: Window?,
    private val ctrl: Ref.ObjectRef<WindowInsetsControllerCompat?>,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null window, nothing is restored, including the bars.
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val lp = window.attributes
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // Assigning attributes back is what makes the window apply the brightness change.
            window.attributes = lp
            // ctrl is read only now, so a controller stored after construction is still used.
            ctrl.element?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
