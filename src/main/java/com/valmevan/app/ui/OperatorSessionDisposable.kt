package com.valmevan.app.ui

import androidx.compose.runtime.DisposableEffectResult

/** Выводит оператора из сессии, когда экран покидает композицию. */
class OperatorSessionDisposable(private val vm: OperatorViewModel) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change; the operator leaves.
     */
    override fun dispose() { vm.leave() }
}
