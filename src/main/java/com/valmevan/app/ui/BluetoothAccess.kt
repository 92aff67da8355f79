/*
 * Gates Bluetooth screens behind the BLUETOOTH_CONNECT runtime permission. The starting state
 * comes from the SDK level and a permission check. A launcher asks once when the gate appears, and
 * its single answer either reveals the wrapped content or switches to a refusal message with a
 * retry button. Back is offered while waiting or refused, but not once the content is shown.
 */
package com.valmevan.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Desde Android 12 (API 31) ver los teléfonos emparejados, escuchar y conectar piden el permiso
 * BLUETOOTH_CONNECT: se pide antes de mostrar [content].
 */
@Composable
fun BluetoothAccess(onBack: () -> Unit, content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // Computed once when the gate enters composition. Below API 31 (S) this permission does not
    // exist, so access counts as granted there. After that, the value changes only through the
    // launcher callback.
    var granted by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Separates "not answered yet" from "denied", so the waiting text stays up until the first
    // answer arrives.
    var refused by remember { mutableStateOf(false) }
    // Both flags come from the one result: true shows the content, and false keeps the gate and
    // shows the refusal text.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
        refused = !ok
    }
    // Keyed on Unit, so the request fires once per entry rather than on every recomposition, and
    // nothing is launched when access is already granted.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.BLUETOOTH_CONNECT) }

    // The early return means the gate's Column, including its Back button, is never composed once
    // access is granted.
    if (granted) {
        content()
        return
    }
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (refused) {
            Text(
                "Sin el permiso de dispositivos cercanos la app no puede ver el teléfono emparejado " +
                    "ni conectarse por Bluetooth.",
                color = Bad,
            )
            // Retries through the same launcher, so the answer again goes through the callback
            // above.
            Button(onClick = { ask.launch(Manifest.permission.BLUETOOTH_CONNECT) }) { Text("Pedir permiso otra vez") }
        } else {
            Text("Esperando el permiso de Bluetooth…")
        }
        TextButton(onClick = onBack) { Text("Volver") }
    }
}
