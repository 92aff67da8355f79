package com.valmevan.app.core

/**
 * Stale-drop + duplicate-drop + out-of-order-drop gate.
 */
class SignalGate(
    var maxAgeMs: Long,
) {
    private val seen = HashSet<String>()
    private var lastSeq: Long = Long.MIN_VALUE
    fun decide(s: Signal, serverNowMs: Long): Verdict {
        // The id is recorded before any other check, so a signal rejected here is never played
        // later.
        if (!seen.add(s.id)) return Verdict.DUPLICATE
        if (s.seq <= lastSeq) return Verdict.OUT_OF_ORDER
        // lastSeq advances even when the signal then proves stale.
        lastSeq = s.seq
        val age = serverNowMs - s.ts // time since the signal was stamped
        val transit = s.ts - s.clientTs // time between sending and stamping
        // Negative age or transit beyond maxAgeMs also counts as stale.
        return if (age > maxAgeMs || transit > maxAgeMs || age < -maxAgeMs || transit < -maxAgeMs) Verdict.STALE else Verdict.PLAY
    }
}
