package com.valmevan.app.core

/**
 * Pure signal→pattern mapping from the configurable cue library.
 * A: one long pulse. B/C/D: 2/3/4 short pulses. TEST: one short pulse.
 */
object PatternEngine {
    /** Length of the single TEST pulse. */
    const val TEST_PULSE_MS = 80L

    fun forSignal(type: SignalType, config: HapticConfig): VibrationPattern {
        // Sanitizing here keeps every pattern within the clamped ranges even when the caller
        // passes unchecked settings.
        val c = config.sanitized()
        val amp = c.amplitude
        return when (type) {
            SignalType.A -> VibrationPattern(
                timings = listOf(0L, c.aLongMs.toLong()),
                amplitudes = listOf(0, amp),
            )
            SignalType.B, SignalType.C, SignalType.D -> {
                // With defaults, C gives 0,150,220,150,220,150: three 150 ms pulses, 890 ms in
                // all.
                val pulses = when (type) { SignalType.B -> 2; SignalType.C -> 3; else -> 4 }
                val timings = mutableListOf(0L)
                // Timings alternate off/on starting with off, so a 0 ms first entry makes the
                // first pulse start at once.
                val amps = mutableListOf(0) // leading pause (0 = wait)
                repeat(pulses) { i ->
                    if (i > 0) { timings += c.bGapMs.toLong(); amps += 0 } // gap before each subsequent pulse
                    timings += c.bShortMs.toLong(); amps += amp            // ON
                }
                VibrationPattern(timings, amps)
            }
            SignalType.TEST -> VibrationPattern(
                timings = listOf(0L, TEST_PULSE_MS),
                amplitudes = listOf(0, amp),
            )
        }
    }
}
