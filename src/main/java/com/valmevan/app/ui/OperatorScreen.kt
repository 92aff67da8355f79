/*
 * Sender screen. Before joining, it collects a session code and, in Bluetooth mode, a paired
 * phone. After joining, it shows link status, a two-by-two pad that sends a signal, a connection
 * test, and the last result, latency and sent count. Every action goes to the view model, and the
 * joined code in its state flow is what switches between the two layouts.
 */
package com.valmevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.valmevan.app.core.SignalType
import com.valmevan.app.net.ConnectionMode

/** Operador: se une a la sesión del mentalista y envía las señales desde el pad. */
@Composable
fun OperatorScreen(vm: OperatorViewModel, onBack: () -> Unit) {
    val ui by vm.ui.collectAsState()
    // rememberSaveable keeps typed text across recreation, starting from the view model's last
    // code. The raw text goes to join, and the internet test shows lowercase input still joins.
    var code by rememberSaveable { mutableStateOf(vm.lastCode()) }
    // Cleanup runs when the screen leaves or the view model changes. The internet test expects the
    // operator's presence to read offline after Back.
    DisposableEffect(vm) { OperatorSessionDisposable(vm) }
    // Only Bluetooth mode needs the bonded phone list, which is loaded once per view model when
    // the screen appears.
    LaunchedEffect(vm) { if (vm.mode == ConnectionMode.BLUETOOTH) vm.refreshPhones() }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Operador", style = MaterialTheme.typography.headlineMedium, color = Gold)
        val joined = ui.code
        if (joined == null) {
            if (vm.mode == ConnectionMode.BLUETOOTH) {
                Text("Teléfono del mentalista", color = Violet)
                if (ui.phones.isEmpty()) Text("No hay teléfonos emparejados.")
                // A phone is marked by comparing addresses with the selected one, so phones
                // sharing a display name stay distinct.
                ui.phones.forEach { p -> Choice(p.name, p.address == ui.selectedPhone) { vm.selectPhone(p.address) } }
                OutlinedButton(onClick = vm::refreshPhones) { Text("Actualizar lista") }
            }
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text("Código de sesión") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                modifier = Modifier.fillMaxWidth(),
            )
            // Disabled during a join so a second tap cannot overlap it.
            Button(onClick = { vm.join(code) }, enabled = !ui.joining, modifier = Modifier.fillMaxWidth()) {
                Text(if (ui.joining) "Uniendo…" else "Unirse")
            }
        } else {
            Text("Sesión $joined", color = Gold)
            StatusLine("Conectado", ui.connected)
            StatusLine("Receptor en línea", ui.receiverOnline)
            // remember has no key, so the names are read once on joining and kept until this
            // branch leaves composition.
            val cfg = remember { vm.config() }
            listOf(SignalType.A to cfg.nameA, SignalType.B to cfg.nameB, SignalType.C to cfg.nameC, SignalType.D to cfg.nameD)
                .chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each pad button calls vm.press from its press handler, and the row
                        // splits the width evenly.
                        row.forEach { (type, name) -> PadButton(name, Modifier.weight(1f)) { vm.press(type) } }
                    }
                }
            OutlinedButton(onClick = vm::connectionTest, modifier = Modifier.fillMaxWidth()) { Text("Probar conexión") }
            ui.lastResult?.let { Text(it) }
            ui.lastLatencyMs?.let { Text("Ida y vuelta: $it ms") }
            Text("Enviadas: ${ui.sent}")
        }
        ui.error?.let { Text(it, color = Bad) }
        TextButton(onClick = onBack) { Text("Volver") }
    }
}

/**
 * pressed is handed to handlePadPress as a state object so it can change the colours, which follow
 * pressed.value. pointerInput is keyed on onDown, so detection restarts when the callback changes.
 */
@Composable
private fun PadButton(label: String, modifier: Modifier, onDown: () -> Unit) {
    val pressed = remember { mutableStateOf(false) }
    Box(
        modifier
            .height(120.dp)
            .background(if (pressed.value) Gold else Violet, RoundedCornerShape(16.dp))
            .pointerInput(onDown) { detectTapGestures(onPress = { handlePadPress(pressed, onDown) }) },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (pressed.value) Color.Black else Color.White, style = MaterialTheme.typography.titleLarge)
    }
}
