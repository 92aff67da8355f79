package com.valmevan.app.ui

import androidx.compose.runtime.DisposableEffectResult

/** Закрывает сессию менталиста, когда экран покидает композицию. */
class MentalistSessionDisposable(private val vm: MentalistViewModel) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change; closes the session.
     */
    override fun dispose() { vm.closeSession() }
}
