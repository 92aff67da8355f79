/*
 * Hosts the app's single Compose tree and switches between a role picker, settings and two session
 * screens using a saveable route string instead of a navigation library. The connection mode lives
 * in composition state and is written to SettingsStore whenever RoleScreen changes it. Session
 * screens pass through LinkAccess, which adds BluetoothAccess only in Bluetooth mode, and each
 * gets a view model keyed by role and mode. The Back key and every screen's exit callback return
 * to "role".
 */
package com.valmevan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valmevan.app.data.SettingsStore
import com.valmevan.app.net.ConnectionMode
import com.valmevan.app.ui.BluetoothAccess
import com.valmevan.app.ui.Ink
import com.valmevan.app.ui.MentalistScreen
import com.valmevan.app.ui.MentalistViewModel
import com.valmevan.app.ui.OperatorScreen
import com.valmevan.app.ui.OperatorViewModel
import com.valmevan.app.ui.RoleScreen
import com.valmevan.app.ui.SettingsScreen
import com.valmevan.app.ui.ValmevanTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI comes from ValmevanApp; the activity keeps no state of its own.
        setContent { ValmevanTheme { Surface { ValmevanApp() } } }
    }

}

/** Корневой однокадровый роутер: роль → экран → (оператор) сеанс. Без навигации-библиотеки. */
@Composable
fun ValmevanApp() {
    // rememberSaveable keeps the current screen across activity recreation; any value other than
    // the three named routes falls through to RoleScreen.
    var screen by rememberSaveable { mutableStateOf("role") }
    val ctx = LocalContext.current
    // SettingsStore is built once per composition and is not saved, so recreation builds a new
    // one.
    val settings = remember { SettingsStore(ctx) }
    // читаем сохранённый режим и сразу записываем его обратно в настройки
    var mode by remember { mutableStateOf(settings.connectionMode.also { settings.connectionMode = it }) }

    // Back is intercepted only away from the role screen; on the role screen the handler is
    // disabled and the default back behaviour applies.
    BackHandler(enabled = screen != "role") { screen = "role" }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Ink)
            .systemBarsPadding()    // не пускаем UI под строку состояния/навигации
            .imePadding(),          // код/поля не уезжают под клавиатуру при редактировании
        contentAlignment = Alignment.TopStart,
    ) {
        when (screen) {
            "mentalist" -> LinkAccess(mode, onBack = { screen = "role" }) {
                // The key includes the mode, so "mentalist-BLUETOOTH" and another mode's key give
                // separate view models instead of reusing one built for a different transport.
                val vm: MentalistViewModel = viewModel(key = "mentalist-${mode.name}")
                MentalistScreen(vm) { screen = "role" }
            }
            "operator" -> LinkAccess(mode, onBack = { screen = "role" }) {
                val vm: OperatorViewModel = viewModel(key = "operator-${mode.name}")
                OperatorScreen(vm) { screen = "role" }
            }
            "settings" -> SettingsScreen { screen = "role" }
            else -> RoleScreen(
                mode = mode,
                onModeChange = { mode = it; settings.connectionMode = it },
                onMentalist = { screen = "mentalist" },
                onOperator = { screen = "operator" },
                onSettings = { screen = "settings" },
            )
        }
    }
}

@Composable
private fun LinkAccess(mode: ConnectionMode, onBack: () -> Unit, content: @Composable () -> Unit) {
    // Any mode other than BLUETOOTH renders the session content directly, with no access wrapper.
    if (mode == ConnectionMode.BLUETOOTH) BluetoothAccess(onBack, content) else content()
}
