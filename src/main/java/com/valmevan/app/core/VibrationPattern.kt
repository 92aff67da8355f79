package com.valmevan.app.core

/**
 * A vibration expressed as parallel arrays — the shape Android's VibrationEffect waveform API
 * wants. `timings[i]` is how long each segment runs in ms; `amplitudes[i]` is its strength
 * 0–255 (0 = a silent gap).
 */
data class VibrationPattern(
    val timings: List<Long>,      // segment durations, ms
    val amplitudes: List<Int>,    // 0..255 per segment; 0 = silence
) {
    /**
     * Silent gaps count toward the total.
     */
    val totalMs: Long get() = timings.sum()
    /**
     * Zero-amplitude segments are gaps, so amplitudes [0, 200, 0, 200] count 2 pulses.
     */
    val pulseCount: Int get() = amplitudes.count { it > 0 }
}
