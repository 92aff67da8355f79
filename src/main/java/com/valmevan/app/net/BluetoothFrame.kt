package com.valmevan.app.net

import com.valmevan.app.core.SignalType

/**
 * Frames exchanged over the Bluetooth link: join → ready (or rejected) → signal → ack.
 */
sealed interface BluetoothFrame {
    /** Claims a code. */
    data class Join(val code: String) : BluetoothFrame
    /** Ready, with the last sequence already received (resume point). */
    data class Ready(val code: String, val time: Long, val lastSeq: Long) : BluetoothFrame
    /** The code was rejected. */
    data object Rejected : BluetoothFrame
    /** One fired cue. */
    data class Signal(val id: String, val seq: Long, val type: SignalType, val time: Long) : BluetoothFrame
    /** The status reported for a cue. */
    data class Ack(val id: String, val status: String) : BluetoothFrame
}
