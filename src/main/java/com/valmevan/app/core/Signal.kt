package com.valmevan.app.core

/** A cue over the wire. seq orders signals from one sender. */
data class Signal(
    val id: String,
    val seq: Long,
    val type: SignalType,
    val ts: Long,

    /** When the sender sent it. */
    val clientTs: Long,
    val sender: String,
)
