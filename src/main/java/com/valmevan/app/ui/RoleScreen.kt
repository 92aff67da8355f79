/*
 * Start screen and a shared radio-row helper. The role buttons and the mode choice only call back
 * to the caller, which owns the current mode. Selecting a mode therefore changes nothing here
 * until the caller passes the new mode back in.
 */
package com.valmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.valmevan.app.net.ConnectionMode

/** Pantalla inicial: papel de este teléfono, modo de conexión y ajustes. */
@Composable
fun RoleScreen(
    mode: ConnectionMode,
    onModeChange: (ConnectionMode) -> Unit,
    onMentalist: () -> Unit,
    onOperator: () -> Unit,
    onSettings: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Valmevan", style = MaterialTheme.typography.headlineMedium, color = Gold)
        Text("¿Qué hace este teléfono?")
        Button(onClick = onMentalist, modifier = Modifier.fillMaxWidth()) { Text("Mentalista (recibe)") }
        Button(onClick = onOperator, modifier = Modifier.fillMaxWidth()) { Text("Operador (envía)") }
        Text("Conexión", color = Violet)
        // One row per enum entry in declaration order. The tests pick the Bluetooth row by its
        // label.
        ConnectionMode.entries.forEach { m -> Choice(m.label, m == mode) { onModeChange(m) } }
        OutlinedButton(onClick = onSettings, modifier = Modifier.fillMaxWidth()) { Text("Ajustes") }
    }
}

/** Una opción marcable de una lista (modo de conexión, teléfono emparejado). */
@Composable
internal fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the selectable target with radio-button semantics, so tapping the label
    // also selects the option.
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick leaves the tap to the row, so only one element handles it.
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
