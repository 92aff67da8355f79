/*
 * Runs the operator side of a session. It checks a session code, signs in and joins through a
 * SessionTransport, then keeps flow collectors running that copy connection state, receiver
 * presence, clock offset and acknowledgements into one OperatorUi state flow. Each button press
 * becomes a signal with a rising sequence number and a server-adjusted timestamp. It is recorded
 * in a pending map until an ack gives a round-trip time or a timeout reports no confirmation.
 * press does nothing until join has stored a code and started the listener job, and leave cancels
 * everything and resets local state.
 */
package com.valmevan.app.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valmevan.app.core.HapticConfig
import com.valmevan.app.core.Role
import com.valmevan.app.core.SessionCode
import com.valmevan.app.core.SignalType
import com.valmevan.app.data.SettingsStore
import com.valmevan.app.net.ConnectionMode
import com.valmevan.app.net.SessionTransport
import com.valmevan.app.net.friendlyError
import com.valmevan.app.net.sessionTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OperatorViewModel(app: Application) : AndroidViewModel(app) {
    private val settings = SettingsStore(app)
    val mode = settings.connectionMode
    /**
     * mode is read once here, so the transport and the Bluetooth check in join both use the value
     * captured when the view model was created.
     */
    private val repo: SessionTransport = sessionTransport(app, mode)
    private val _ui = MutableStateFlow(OperatorUi())
    val ui: StateFlow<OperatorUi> = _ui.asStateFlow()
    private var uid = ""; private var nextSeq = 1L
    // Muy en el pasado sin desbordar al restar: la primera pulsación nunca se filtra.
    private var lastPressAt = Long.MIN_VALUE / 2; private var offset = 0L
    /**
     * Parent of every listener collector and of each send coroutine started by press, so
     * cancelling it stops both.
     */
    private var jobs: Job? = null
    private var joiningTask: Job? = null
    /**
     * Maps signal id to the elapsedRealtime of its send; an ack, the timeout or a send failure
     * removes the entry, whichever comes first.
     */
    private val pending = HashMap<String, Long>()
    /**
     * Only the newest signal's outcome is shown; acks for older signals just drop their pending
     * entry.
     */
    private var lastSignalId: String? = null

    fun refreshPhones() {
        try { _ui.update { it.copy(phones = repo.pairedPhones(), error = null) } }
        catch (e: Exception) { _ui.update { it.copy(error = friendlyError(e)) } }
    }

    fun selectPhone(address: String) {
        repo.selectPhone(address)
        _ui.update { it.copy(selectedPhone = address) }
    }
    fun lastCode(): String = settings.lastOperatorCode
    fun config(): HapticConfig = settings.load()
    private fun serverNow() = System.currentTimeMillis() + offset

    fun join(raw: String) {
        val code = SessionCode.normalize(raw)
        if (!SessionCode.isValid(code)) {
            _ui.update { it.copy(error = "El código tiene 6 caracteres.") }
            return
        }
        // Comes after validation, so a bad code still shows its error while a join is in flight.
        if (_ui.value.joining) return
        if (mode == ConnectionMode.BLUETOOTH && _ui.value.selectedPhone == null) {
            _ui.update { it.copy(error = "Selecciona el teléfono emparejado del mentalista.") }
            return
        }
        _ui.update { it.copy(joining = true, error = null) }
        joiningTask = viewModelScope.launch {
            try {
                uid = repo.ensureSignedIn()
                repo.join(code, uid)
                // Continues numbering for this code: if lastSeq returns 41, the next press sends
                // 42.
                nextSeq = repo.lastSeq(code) + 1
                settings.lastOperatorCode = code
                _ui.update { it.copy(code = code, joining = false) }
                listen(code)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling from leave() ends the join quietly instead of
                // showing an error.
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(joining = false, error = friendlyError(e)) }
            }
        }
    }

    private fun listen(code: String) {
        // Cancels any earlier listener job so a rejoin does not leave duplicate collectors.
        jobs?.cancel()
        jobs = viewModelScope.launch {
            launch { repo.connectionError().collect { e -> if (e != null) _ui.update { it.copy(error = e) } } }
            launch { repo.serverOffset().guarded().collect { offset = it } }
            launch { repo.connected().guarded().collect { c ->
                _ui.update { it.copy(connected = c) }
                // Runs on each change to connected, so presence is announced again after every
                // reconnect.
                if (c) repo.markOnline(code, Role.OPERATOR)
            } }
            launch { repo.observePresence(code, Role.RECEIVER).guarded().collect { v -> _ui.update { it.copy(receiverOnline = v) } } }
            launch { repo.observeAcks(code).guarded().collect { a ->
                val sent = pending.remove(a.id)
                if (sent != null && a.id == lastSignalId) {
                    // A signal sent at 10,000 ms and acked at 10,180 ms shows 180 ms.
                    val rtt = SystemClock.elapsedRealtime() - sent
                    _ui.update { it.copy(lastResult = describe(a.status), lastLatencyMs = rtt, error = null) }
                }
            } }
        }
    }

    /**
     * catch reports the error and ends only that flow; the other collectors keep running.
     */
    private fun <T> Flow<T>.guarded() = catch { e -> _ui.update { it.copy(error = friendlyError(e)) } }

    private fun describe(s: String) = when (s) {
        "played" -> "Orden de vibración ejecutada en el receptor"
        "stale" -> "DESCARTADA por antigua (no vibró)"
        "out_of_order" -> "DESCARTADA: fuera de orden"
        "dropped" -> "DESCARTADA: cola del receptor llena"
        "no_vibrator" -> "El receptor no tiene vibrador disponible"
        else -> s
    }

    fun press(type: SignalType) {
        val code = _ui.value.code ?: return
        // Sends run as children of the listener job, so leave or a rejoin also cancels their
        // timeouts.
        val owned = jobs?.takeIf { it.isActive } ?: return
        val now = SystemClock.elapsedRealtime()
        // With debounceMs 300 and a last press at 1,000, a press at 1,200 is ignored; lastPressAt
        // changes only when a signal is actually sent.
        if (now - lastPressAt < settings.load().debounceMs) return
        if (!_ui.value.connected) {
            _ui.update { it.copy(error = "Sin conexión: la señal NO se envió.") }
            return
        }
        lastPressAt = now
        // The sequence number is used up before sending, so a failed send still skips it.
        val id = repo.newSignalId(code); val seq = nextSeq++; val ts = serverNow()
        pending[id] = now
        lastSignalId = id
        _ui.update { it.copy(lastResult = "Enviando…", lastLatencyMs = null, sent = it.sent + 1, error = null) }
        viewModelScope.launch(owned) {
            try {
                repo.sendSignal(code, id, seq, type, ts, uid)
                // RTT medido en elapsedRealtime local: no requiere sincronía reloj↔reloj.
                delay(settings.load().maxAgeMs + 3000L)
                if (pending.remove(id) != null && lastSignalId == id) {
                    _ui.update { it.copy(lastResult = "Sin confirmación del receptor. Comprueba la conexión antes de repetir.") }
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                pending.remove(id)
                _ui.update { it.copy(error = "No se pudo enviar: ${friendlyError(e)}") }
            }
        }
    }

    fun connectionTest() { press(SignalType.TEST) }

    fun leave() {
        joiningTask?.cancel(); jobs?.cancel(); repo.disconnect()
        // Resetting lastPressAt keeps the first press after rejoining from being debounced;
        // nextSeq is set again by join.
        pending.clear(); lastSignalId = null; lastPressAt = Long.MIN_VALUE / 2; offset = 0L
        // Keeps the phone list and selection so the user can rejoin without choosing a phone
        // again.
        _ui.update { OperatorUi(phones = it.phones, selectedPhone = it.selectedPhone) }
    }
    override fun onCleared() { repo.release(); super.onCleared() }
}
