/*
 * Runs both view models against a second SessionRepository that plays the other phone, over the
 * shared in-memory database. Robolectric's main looper is advanced by hand, so debounces and
 * timeouts fire at once. Results are read from the acks written and from each ui state.
 */
package com.valmevan.app.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import com.google.firebase.database.FirebaseDatabase
import com.valmevan.app.context
import com.valmevan.app.core.SignalType
import com.valmevan.app.data.SettingsStore
import com.valmevan.app.net.ConnectionMode
import com.valmevan.app.net.SessionRepository
import com.valmevan.app.vibrator
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the view models, in Internet mode over the stand-in database. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app get() = context as Application
    private val peer = SessionRepository()
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun acks(code: String) = runBlocking {
        FirebaseDatabase.getInstance().getReference("sessions/$code/acks").get().await()
            .children.associate { it.key!! to it.child("status").value }
    }

    @Test fun unknownStoredModeFallsBackToInternet() {
        // WIFI names no ConnectionMode, and commit() writes at once, so the new SettingsStore
        // reads the stored value.
        context.getSharedPreferences("valmevan", Context.MODE_PRIVATE).edit().putString("connectionMode", "WIFI").commit()
        assertEquals(ConnectionMode.INTERNET, SettingsStore(context).connectionMode)
    }

    @Test fun mentalistAcksStaleDroppedAndUnplayableCuesOnceEach() = runBlocking {
        val vm = MentalistViewModel(app)
        vm.startSession()
        val code = vm.ui.value.code!!
        val uid = peer.ensureSignedIn()
        peer.join(code, uid)
        val now = System.currentTimeMillis()
        peer.sendSignal(code, "stale", 1, SignalType.A, now - 10_000, uid)
        for (seq in 2L..6) peer.sendSignal(code, "s$seq", seq, SignalType.B, now, uid)
        idle()
        // stale was sent 10 s old; s2 plays and s3 is dropped while s4 to s6 still wait unacked.
        assertEquals(mapOf("stale" to "stale", "s2" to "played", "s3" to "dropped"), acks(code))
        val again = FirebaseDatabase.getInstance().getReference("sessions/$code/signals/s2")
        again.removeValue().await()
        // Resending s2 adds it again as a new child, but it gets no second ack.
        peer.sendSignal(code, "s2", 2, SignalType.B, now, uid)
        // The vibrator vanishes before the looper advances, so the queued s4 to s6 are acked
        // no_vibrator.
        vibrator.setHasVibrator(false)
        idle(1_000)
        val unplayable = listOf("s4", "s5", "s6").associateWith { "no_vibrator" }
        assertEquals(mapOf("stale" to "stale", "s2" to "played", "s3" to "dropped") + unplayable, acks(code))
        // One signal played and five were discarded (stale, s3 and s4 to s6), so the resent s2
        // counts in neither.
        assertEquals(1 to 5, vm.ui.value.played to vm.ui.value.discarded)
    }

    @Test fun operatorDebouncesRefusesOfflineAndReportsAMissingAck() = runBlocking {
        val code = peer.createSession(peer.ensureSignedIn(), System.currentTimeMillis())
        val vm = OperatorViewModel(app)
        vm.join(code)
        idle()
        // B follows A at once and is debounced, so only one signal is sent; idle(400) clears that
        // window.
        vm.press(SignalType.A)
        vm.press(SignalType.B)
        assertEquals(1, vm.ui.value.sent)
        idle(400)
        val connected = FirebaseDatabase.getInstance().getReference(".info/connected")
        // Writing false to .info/connected takes the view model offline; finally restores it,
        // because the tree outlives this test.
        connected.setValue(false)
        try {
            idle()
            vm.press(SignalType.C)
            assertEquals("Sin conexión: la señal NO se envió.", vm.ui.value.error)
        } finally {
            connected.setValue(true)
        }
        idle()
        vm.press(SignalType.D)
        assertEquals(2, vm.ui.value.sent)
        // No receiver acks D, so within 6 s the view model stops waiting and reports the missing
        // confirmation.
        idle(6_000)
        assertEquals("Sin confirmación del receptor. Comprueba la conexión antes de repetir.", vm.ui.value.lastResult)
    }
}
