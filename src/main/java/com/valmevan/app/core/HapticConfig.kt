package com.valmevan.app.core

/**
 * Configurable cue library: one name + one pattern per cue. A draws one long pulse; B/C/D draw
 * 2/3/4 short pulses.
 */
data class HapticConfig(
    val nameA: String = "BOTÓN A", val nameB: String = "BOTÓN B", val nameC: String = "BOTÓN C", val nameD: String = "BOTÓN D",
    val aLongMs: Int = 350,        // A duration
    val bShortMs: Int = 150,       // B/C/D short pulse length
    val bGapMs: Int = 220,         // B/C/D gap between pulses
    val amplitude: Int = 255,      // 1..255
    val debounceMs: Int = 400,     // signal debounce
    val maxAgeMs: Int = 3000,      // stale window
    val stageBrightnessPct: Int = 1, // stage screen brightness, 1..30 %
) {
    /** Names trimmed/defaulted, ranges clamped. */
    fun sanitized() = copy(
        nameA = nameA.trim().take(20).ifEmpty { "BOTÓN A" },
        nameB = nameB.trim().take(20).ifEmpty { "BOTÓN B" },
        nameC = nameC.trim().take(20).ifEmpty { "BOTÓN C" },
        nameD = nameD.trim().take(20).ifEmpty { "BOTÓN D" },
        aLongMs = aLongMs.coerceIn(100, 1000),
        bShortMs = bShortMs.coerceIn(50, 400),
        bGapMs = bGapMs.coerceIn(80, 600),
        amplitude = amplitude.coerceIn(1, 255),
        debounceMs = debounceMs.coerceIn(150, 1500),
        maxAgeMs = maxAgeMs.coerceIn(1000, 10000),
        stageBrightnessPct = stageBrightnessPct.coerceIn(1, 30),
    )
}
