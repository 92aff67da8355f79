package com.valmevan.app.core

/** A cue type. A draws one long pulse; B/C/D draw 2/3/4 short pulses; TEST is one short pulse. */
enum class SignalType {
    /**
     * PatternEngine's when has no else branch, so a new value needs its own case there.
     */
    A, B, C, D, TEST;
}
