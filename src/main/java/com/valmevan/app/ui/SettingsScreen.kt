/*
 * Edits the signal settings as eleven text fields. The stored config is flattened into strings,
 * each edit replaces one entry of that list, and saving parses the list back over the stored
 * values, saves, and reloads so the fields show what the store kept. Positions tie LABELS, fields
 * and config together: the first four are names and the rest are numbers.
 */
package com.valmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valmevan.app.core.HapticConfig
import com.valmevan.app.data.SettingsStore

/** Biblioteca de señales: nombres y patrones, guardados ya saneados. */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val store = remember { SettingsStore(ctx) }
    // A list of strings indexed like LABELS. It is replaced whole on each edit so Compose sees a
    // new value.
    var form by remember { mutableStateOf(fields(store.load())) }
    var saved by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Ajustes", style = MaterialTheme.typography.headlineMedium, color = Gold)
        LABELS.forEachIndexed { i, label ->
            OutlinedTextField(
                value = form[i],
                onValueChange = { v -> form = form.toMutableList().also { it[i] = v }; saved = false },
                label = { Text(label) },
                singleLine = true,
                keyboardOptions = if (i < 4) KeyboardOptions.Default else KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (saved) Text("Ajustes guardados", color = Ok)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { Text("Volver") }
            Button(onClick = {
                store.save(config(form, store.load()))
                form = fields(store.load())
                saved = true
            }) { Text("Guardar") }
        }
    }
}

/**
 * The order must match fields and config: index 4 is aLongMs and index 10 is stageBrightnessPct.
 */
private val LABELS = listOf(
    "Nombre de A", "Nombre de B", "Nombre de C", "Nombre de D",
    "A: pulso largo (ms)", "B/C/D: pulso corto (ms)", "B/C/D: pausa entre pulsos (ms)",
    "Intensidad (1–255)", "Antirrebote (ms)", "Antigüedad máxima (ms)", "Brillo en escena (%)",
)

private fun fields(c: HapticConfig) = listOf(
    c.nameA, c.nameB, c.nameC, c.nameD,
    c.aLongMs, c.bShortMs, c.bGapMs, c.amplitude, c.debounceMs, c.maxAgeMs, c.stageBrightnessPct,
).map { it.toString() }

/** A number that can't be read keeps the stored value. */
private fun config(f: List<String>, old: HapticConfig): HapticConfig {
    // Trims before parsing, so " 200 " reads as 200, while empty text or "2.5" gives null and
    // falls back to d. Names in f[0] to f[3] are kept exactly as typed.
    fun n(i: Int, d: Int) = f[i].trim().toIntOrNull() ?: d
    return HapticConfig(
        nameA = f[0], nameB = f[1], nameC = f[2], nameD = f[3],
        aLongMs = n(4, old.aLongMs), bShortMs = n(5, old.bShortMs), bGapMs = n(6, old.bGapMs),
        amplitude = n(7, old.amplitude), debounceMs = n(8, old.debounceMs),
        maxAgeMs = n(9, old.maxAgeMs), stageBrightnessPct = n(10, old.stageBrightnessPct),
    )
}
