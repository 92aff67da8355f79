/*
 * Runs the receiving side of a signalling session. It signs in, creates a session code, then
 * subscribes to the transport's flows and turns incoming signals into vibrations. Each signal gets
 * a verdict from SignalGate and, if playable, goes into a bounded SignalQueue. A conflated wake
 * channel then nudges a single play loop that drains the queue one pattern at a time. Most
 * outcomes are acknowledged through writeAck and counted in the UI state. closeSession cancels all
 * listeners, resets the queue, gate and UI, and a new session needs startSession again.
 */
package com.valmevan.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valmevan.app.core.PatternEngine
import com.valmevan.app.core.Role
import com.valmevan.app.core.Signal
import com.valmevan.app.core.SignalGate
import com.valmevan.app.core.SignalQueue
import com.valmevan.app.core.SignalType
import com.valmevan.app.core.Verdict
import com.valmevan.app.data.SettingsStore
import com.valmevan.app.haptics.HapticPlayer
import com.valmevan.app.net.ConnectionMode
import com.valmevan.app.net.SessionTransport
import com.valmevan.app.net.friendlyError
import com.valmevan.app.net.sessionTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update

class MentalistViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = SettingsStore(app)
    val mode: ConnectionMode = settings.connectionMode
    private val repo: SessionTransport = sessionTransport(app, mode)
    private val player = HapticPlayer(app)
    /**
     * When the queue is full, offer hands back a displaced signal, which onSignal acknowledges as
     * "dropped".
     */
    private val queue = SignalQueue(maxPending = 3)
    /**
     * Held in a var so closeSession can swap in a fresh gate, letting the next session start
     * without the previous gate's state.
     */
    private var gate = SignalGate(maxAgeMs = settings.load().maxAgeMs.toLong())
    /**
     * Several sends before the loop wakes collapse into one ticket. Nothing is lost, because the
     * loop drains the whole queue on each wake.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** Server(ish) clock: local now + measured offset. */
    private var serverOffset = 0L
    /**
     * Until the offset flow emits, the offset is 0 and this is plain local time. For example,
     * local 10_000 with offset -300 gives 9_700.
     */
    private fun serverNow() = System.currentTimeMillis() + serverOffset

    private var uid: String = ""
    private var creatingTask: Job? = null
    private var jobs: Job? = null

    private val _ui = MutableStateFlow(
        MentalistUi(hasVibrator = player.hasVibrator, hasAmplitude = player.hasAmplitudeControl)
    )
    val ui: StateFlow<MentalistUi> = _ui.asStateFlow()

    fun startSession() {
        // Ignores repeat calls while a session is being created or already has a code.
        if (_ui.value.code != null || _ui.value.creating) return
        _ui.update { it.copy(creating = true, error = null) }
        creatingTask = viewModelScope.launch {
            try {
                uid = repo.ensureSignedIn()
                val c = repo.createSession(uid, serverNow())
                _ui.update { it.copy(code = c, creating = false) }
                listen(c)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(creating = false, error = friendlyError(e)) }
            }
        }
    }

    private fun listen(code: String) {
        // Cancels any earlier collectors so only one set listens per session.
        jobs?.cancel()
        jobs = viewModelScope.launch {
            // Surface link failures as UI errors.
            launch { repo.connectionError().collect { e -> if (e != null) _ui.update { it.copy(error = e) } } }
            launch { repo.serverOffset().guarded().collect { serverOffset = it } }
            launch {
                repo.connected().guarded().collect { c ->
                    _ui.update { it.copy(connected = c) }
                    // Bluetooth: a drop must stop anything buzzing now.
                    if (!c && mode == ConnectionMode.BLUETOOTH) {
                        queue.clear()
                        player.cancel()
                    }
                    // Mark this receiver online once connected.
                    if (c) repo.markOnline(code, Role.RECEIVER)
                }
            }
            launch { repo.observeOperatorLinked(code).guarded().collect { v -> _ui.update { it.copy(operatorLinked = v) } } }
            launch { repo.observePresence(code, Role.OPERATOR).guarded().collect { v -> _ui.update { it.copy(operatorOnline = v) } } }
            // Only signals issued from 5 s before listening started onwards.
            launch {
                // The cutoff is computed once, when this collector starts, and then stays fixed
                // for the session.
                repo.observeSignals(code, serverNow() - 5_000).guarded().collect { s ->
                    onSignal(code, s)
                }
            }
            launch { playLoop(code) }
        }
    }

    // Report a failing flow as a UI error instead of letting it crash the scope.
    private fun <T> Flow<T>.guarded(): Flow<T> =
        catch { e -> _ui.update { it.copy(error = friendlyError(e)) } }

    private fun onSignal(code: String, signal: Signal) {
        // Re-read on every signal so a changed max-age setting takes effect immediately.
        gate.maxAgeMs = settings.load().maxAgeMs.toLong()
        val verdict = gate.decide(signal, serverNow())
        when (verdict) {
            // A duplicate has already been handled once, so it is neither queued nor acknowledged
            // again.
            Verdict.DUPLICATE -> {} // no second ack
            Verdict.PLAY -> {
                val dropped = queue.offer(signal)
                if (dropped != null) {
                    repo.writeAck(code, dropped.id, "dropped")
                    _ui.update { it.copy(discarded = it.discarded + 1) }
                }
                // Wakes the play loop after every accepted signal, including one that displaced
                // another.
                wake.trySend(Unit)
            }
            else -> {
                repo.writeAck(code, signal.id, verdict.ackCode)
                _ui.update { it.copy(discarded = it.discarded + 1) }
            }
        }
    }

    private suspend fun playLoop(code: String) {
        // Suspends until a wake arrives, then empties the queue before waiting again.
        for (@Suppress("UNUSED_VARIABLE") ticket in wake) {
            while (true) {
                val s = queue.poll() ?: break
                // Re-check freshness at play time — it may have gone stale while queued.
                val cfg = settings.load()
                // For example, with maxAgeMs 3000, ts 10_000 and now 13_500, the age is 3500, so
                // the signal is acknowledged as stale and skipped.
                if (serverNow() - s.ts > cfg.maxAgeMs) {
                    repo.writeAck(code, s.id, "stale")
                    _ui.update { it.copy(discarded = it.discarded + 1) }
                    continue
                }
                val pattern = PatternEngine.forSignal(s.type, cfg)
                // The pattern is built first, but with no vibrator the signal is only acknowledged
                // and counted.
                if (!player.hasVibrator) {
                    repo.writeAck(code, s.id, "no_vibrator")
                    _ui.update { it.copy(discarded = it.discarded + 1) }
                    continue
                }
                player.play(pattern)
                repo.writeAck(code, s.id, "played")
                _ui.update { it.copy(played = it.played + 1) }
                // Sequential playback: wait out this pattern plus spacing.
                delay(pattern.totalMs + PLAY_GUARD_MS)
            }
        }
    }

    /** Plays the pattern for [type] locally. */
    fun testVibration(type: SignalType) {
        player.play(PatternEngine.forSignal(type, settings.load()))
    }

    /** Tear the session down and return to the start screen. */
    fun closeSession() {
        // Captured before the UI reset below, which clears the code.
        val code = _ui.value.code
        creatingTask?.cancel()
        jobs?.cancel()
        repo.disconnect()
        player.cancel()
        queue.clear()
        gate = SignalGate(maxAgeMs = settings.load().maxAgeMs.toLong())
        _ui.value = MentalistUi(hasVibrator = player.hasVibrator, hasAmplitude = player.hasAmplitudeControl)
        // Internet mode: close the session remotely, best-effort.
        if (code != null && mode == ConnectionMode.INTERNET) {
            // Any failure of the remote close is swallowed by runCatching.
            viewModelScope.launch { runCatching { repo.closeSession(code) } }
        }
    }

    /**
     * Stops any vibration and releases the transport when the view model is discarded.
     */
    override fun onCleared() {
        player.cancel()
        repo.release()
        super.onCleared()
    }

    companion object {
        /**
         * Added to each pattern's length in playLoop to space consecutive signals.
         */
        private const val PLAY_GUARD_MS = 250L // inter-signal spacing
    }
}
