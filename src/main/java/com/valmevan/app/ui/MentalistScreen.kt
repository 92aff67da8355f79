/*
 * Receiver screens. The main screen reads UI state from the view model's flow and either offers to
 * create a session or shows its code, link statuses and played/discarded counters, plus test
 * buttons that vibrate each signal type. A local flag swaps the whole screen for a black stage
 * view, which changes the activity window while shown and hands it back when it leaves
 * composition. Settings are loaded once per screen entry, so names and stage brightness edited in
 * Settings apply only after coming back here.
 */
package com.valmevan.app.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.valmevan.app.core.SignalType
import com.valmevan.app.data.SettingsStore
import kotlin.jvm.internal.Ref

/** Receptor: crea la sesión, muestra su estado y vibra con cada señal. */
@Composable
fun MentalistScreen(vm: MentalistViewModel, onBack: () -> Unit) {
    val ui by vm.ui.collectAsState()
    val ctx = LocalContext.current
    // Loaded once and kept, so the test button labels and the stage brightness come from this
    // snapshot.
    val cfg = remember { SettingsStore(ctx).load() }
    // Held with remember, not rememberSaveable, so it is lost when the activity is recreated. True
    // replaces the whole screen with the stage view.
    var stage by remember { mutableStateOf(false) }
    // Keyed on vm, so the returned disposable runs its cleanup when the screen leaves composition
    // or the view model changes. The internet test expects leaving to delete the session.
    DisposableEffect(vm) { MentalistSessionDisposable(vm) }

    // The early return skips the regular content while stage mode is on. Exiting just clears the
    // flag, which disposes the stage view's window effect.
    if (stage) {
        StageScreen(cfg.stageBrightnessPct) { stage = false }
        return
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Mentalista", style = MaterialTheme.typography.headlineMedium, color = Gold)
        val code = ui.code
        if (code == null) {
            // Disabled while creating, so repeated taps cannot start a second session before the
            // first code arrives.
            Button(onClick = vm::startSession, enabled = !ui.creating, modifier = Modifier.fillMaxWidth()) {
                Text(if (ui.creating) "Creando sesión…" else "Crear sesión")
            }
        } else {
            Text("Código de sesión")
            Text(code, style = MaterialTheme.typography.displayMedium, color = Gold)
            StatusLine("Conectado", ui.connected)
            StatusLine("Operador vinculado", ui.operatorLinked)
            StatusLine("Operador en línea", ui.operatorOnline)
            Text("Vibradas: ${ui.played} · Descartadas: ${ui.discarded}")
        }
        // These warnings do not depend on a session, so they show before one exists too.
        if (!ui.hasVibrator) Text("Este teléfono no tiene vibrador: las señales no se sentirán.", color = Bad)
        if (!ui.hasAmplitude) Text("La intensidad no se puede regular aquí; se usa vibración simple.", color = Violet)
        ui.error?.let { Text(it, color = Bad) }

        Text("Probar vibración", color = Violet)
        // Pairs each signal with its configured name. chunked(2) lays them out as two rows, A B
        // then C D, and weight(1f) gives each button half the row.
        listOf(SignalType.A to cfg.nameA, SignalType.B to cfg.nameB, SignalType.C to cfg.nameC, SignalType.D to cfg.nameD)
            .chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { (type, name) ->
                        OutlinedButton(onClick = { vm.testVibration(type) }, modifier = Modifier.weight(1f)) { Text(name) }
                    }
                }
            }
        Button(onClick = { stage = true }, modifier = Modifier.fillMaxWidth()) { Text("Modo escena") }
        TextButton(onClick = onBack) { Text("Volver") }
    }
}

/**
 * Shared with the operator screen. The tests match its exact output, such as "Conectado: sí".
 */
@Composable
internal fun StatusLine(label: String, on: Boolean) {
    Text("$label: ${if (on) "sí" else "no"}", color = if (on) Ok else Bad)
}

/**
 * Pantalla oscura para el escenario: pantalla siempre encendida, brillo bajo y sin barras del
 * sistema. Mantener el dedo 1,5 s sale; al salir se restaura la ventana.
 */
@Composable
private fun StageScreen(brightnessPct: Int, onExit: () -> Unit) {
    val view = LocalView.current
    val window = (LocalContext.current as? Activity)?.window
    // A mutable holder kept across recompositions. The effect stores the controller it hid the
    // bars with, so the disposal built by StageScreenDisposable can reach it.
    val ctrl = remember { Ref.ObjectRef<WindowInsetsControllerCompat?>() }
    // Keyed on the window. When the context is not an Activity the window is null and nothing is
    // changed, but a disposal is still returned.
    DisposableEffect(window) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Converts percent to the window's 0 to 1 scale: a setting of 1 gives 1 / 100f = 0.01,
            // the value the stage test expects. Reassigning attributes is what applies the change.
            window.attributes = window.attributes.apply { screenBrightness = brightnessPct / 100f }
            ctrl.element = WindowCompat.getInsetsController(window, view).apply {
                // The bars stay hidden, and a swipe shows them only briefly.
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        StageScreenDisposable(window, ctrl)
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black).pointerInput(onExit) { awaitEachGesture { awaitTapOrExit(onExit) } },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Very dark text on black keeps the hint barely visible on stage.
        Text("Mantén el dedo para salir", color = Color(0xFF2A2A3A), modifier = Modifier.padding(16.dp))
    }
}
