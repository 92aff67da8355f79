/*
 * Checks the rules that need no host: HapticConfig patterns and sanitizing, SignalGate verdicts,
 * SignalQueue eviction, session codes, Bluetooth frame encoding and line reading, and
 * friendlyError texts. Every test builds fresh objects, so none relies on another's state.
 */
package com.valmevan.app.core

import com.valmevan.app.net.BluetoothFrame
import com.valmevan.app.net.BluetoothWire
import com.valmevan.app.net.friendlyError
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Patterns, settings, the gate, the queue, session codes, Bluetooth frames and error texts, without a host. */
class RulesTest {
    /**
     * Signals here are always type A from op; clientTs copies ts unless given, so staleness can
     * come from either stamp.
     */
    private fun signal(id: String, seq: Long, ts: Long = 10_000, clientTs: Long = ts) =
        Signal(id, seq, SignalType.A, ts, clientTs, "op")

    @Test fun patternsFollowTheCueLibraryWithinItsRanges() {
        val c = HapticConfig()
        assertEquals(VibrationPattern(listOf(0L, 350), listOf(0, 255)), PatternEngine.forSignal(SignalType.A, c))
        assertEquals(listOf(0L, 150, 220, 150), PatternEngine.forSignal(SignalType.B, c).timings)
        assertEquals(3, PatternEngine.forSignal(SignalType.C, c).pulseCount)
        assertEquals(listOf(0, 255, 0, 255, 0, 255, 0, 255), PatternEngine.forSignal(SignalType.D, c).amplitudes)
        assertEquals(listOf(0L, PatternEngine.TEST_PULSE_MS), PatternEngine.forSignal(SignalType.TEST, c).timings)
        // Out-of-range values are clamped, not refused: a 1 ms pulse becomes 50, a 5000 ms gap
        // becomes 600 and amplitude 0 becomes 1.
        val wild = PatternEngine.forSignal(SignalType.B, HapticConfig(bShortMs = 1, bGapMs = 5000, amplitude = 0))
        assertEquals(VibrationPattern(listOf(0L, 50, 600, 50), listOf(0, 1, 0, 1)), wild)
    }

    @Test fun sanitizedTrimsNamesAndClampsRanges() {
        // Blank names fall back to BOTÓN A and 30 characters are cut to 20; 5000 drops to 1000, 1
        // rises to 1000 and 0 rises to 1.
        val c = HapticConfig(nameA = "  ", nameB = " Carta ", nameC = "x".repeat(30), aLongMs = 5000, maxAgeMs = 1, stageBrightnessPct = 0).sanitized()
        assertEquals(listOf("BOTÓN A", "Carta", "x".repeat(20)), listOf(c.nameA, c.nameB, c.nameC))
        assertEquals(listOf(1000, 1000, 1), listOf(c.aLongMs, c.maxAgeMs, c.stageBrightnessPct))
    }

    @Test fun gateDropsDuplicatesOutOfOrderAndStaleSignals() {
        // With a 3000 ms limit: a plays, a's id again is a duplicate, and seq 1 is not above 1. c
        // is 4000 ms old, and d's seq 4 trails stale c's 5, so stale signals still advance the
        // sequence. e is 4000 ms in the future, and f and g are stale by clientTs alone.
        val gate = SignalGate(maxAgeMs = 3000)
        assertEquals(Verdict.PLAY, gate.decide(signal("a", 1), 11_000))
        assertEquals(Verdict.DUPLICATE, gate.decide(signal("a", 2), 11_000))
        assertEquals(Verdict.OUT_OF_ORDER, gate.decide(signal("b", 1), 11_000))
        assertEquals(Verdict.STALE, gate.decide(signal("c", 5), 14_000))
        assertEquals(Verdict.OUT_OF_ORDER, gate.decide(signal("d", 4), 10_000))
        assertEquals(Verdict.STALE, gate.decide(signal("e", 6), 6_000))
        assertEquals(Verdict.STALE, gate.decide(signal("f", 7, clientTs = 5_000), 10_000))
        assertEquals(Verdict.STALE, gate.decide(signal("g", 8, clientTs = 14_000), 10_000))
    }

    @Test fun fullQueueDropsTheOldest() {
        val q = SignalQueue(maxPending = 2)
        assertNull(q.offer(signal("a", 1)))
        assertNull(q.offer(signal("b", 2)))
        assertEquals("a", q.offer(signal("c", 3))?.id)
        assertEquals(listOf("b", "c"), listOf(q.poll()?.id, q.poll()?.id))
        assertNull(q.poll())
    }

    @Test fun codesAreNormalizedAndChecked() {
        assertEquals("ABC234", SessionCode.normalize(" ab-c 0O1I234567"))
        assertTrue(SessionCode.isValid(SessionCode.generate()))
        assertFalse(SessionCode.isValid("ABC23"))
        assertFalse(SessionCode.isValid("ABC230"))
    }

    @Test fun wireRoundTripsEachFrameAndRefusesBadOnes() {
        val frames = listOf(
            BluetoothFrame.Join("ABC234"), BluetoothFrame.Ready("ABC234", 5, 0), BluetoothFrame.Rejected,
            BluetoothFrame.Signal("id-1", 3, SignalType.D, 7), BluetoothFrame.Ack("id-1", "no_vibrator"),
        )
        for (f in frames) assertEquals(f, BluetoothWire.decode(BluetoothWire.encode(f)))
        // encode throws for seq 0 and for the join code abc. decode instead answers null for a
        // wrong version, an unknown status or cue type, a READY whose first number is 0, and an
        // unknown frame.
        assertThrows(IllegalArgumentException::class.java) { BluetoothWire.encode(BluetoothFrame.Signal("a", 0, SignalType.A, 1)) }
        assertThrows(IllegalArgumentException::class.java) { BluetoothWire.encode(BluetoothFrame.Join("abc")) }
        for (bad in listOf("ML2\tREJECTED", "ML1\tACK\tid\tlost", "ML1\tSIGNAL\tid\t1\tE\t5", "ML1\tREADY\tABC234\t0\t0", "ML1\tHELLO")) {
            assertNull(bad, BluetoothWire.decode(bad))
        }
    }

    @Test fun wireReadsWholeLinesOnly() {
        fun read(text: String) = BluetoothWire.read(text.reader().buffered())
        // read returns null only at the end of input; a line without its newline, the padded ACK
        // line and an undecodable line all throw IOException.
        assertNull(read(""))
        assertEquals(BluetoothFrame.Rejected, read("ML1\tREJECTED\n"))
        assertThrows(IOException::class.java) { read("ML1\tREJ") }
        assertThrows(IOException::class.java) { read("ML1\tACK\tid\tplayed\t" + "x".repeat(256) + "\n") }
        assertThrows(IOException::class.java) { read("hola\n") }
    }

    @Test fun errorsReadAsUserMessages() {
        // A timeout from withTimeout gets its own text; an IOException's message passes through,
        // or Error desconocido when it has none.
        val timeout = runCatching { runBlocking { withTimeout(1) { delay(1_000) } } }.exceptionOrNull()!!
        assertEquals("Sin respuesta del servidor. Revisa la conexión a internet.", friendlyError(timeout))
        assertTrue(friendlyError(RuntimeException("Firebase: PERMISSION DENIED")).startsWith("Acceso denegado"))
        assertEquals("Sin red", friendlyError(IOException("Sin red")))
        assertEquals("Error desconocido", friendlyError(IOException()))
    }
}
