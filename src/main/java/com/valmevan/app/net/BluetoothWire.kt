/*
 * Converts BluetoothFrame values to and from single tab-separated text lines and moves them over
 * buffered character streams. encode builds a line, then decodes it again and throws unless the
 * result equals the original frame, so write never sends a line the other side would reject. read
 * gathers characters up to a newline, capped at MAX_FRAME, and passes the line to decode, which
 * returns null for anything malformed.
 */
package com.valmevan.app.net

import com.valmevan.app.core.SessionCode
import com.valmevan.app.core.SignalType
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException

/** Tramas de texto separadas por tabuladores, una por línea, con prefijo de versión "ML1". */
object BluetoothWire {
    private val idPattern = Regex("[a-zA-Z0-9_-]{1,64}")
    const val MAX_FRAME = 256
    private val statuses = setOf("played", "stale", "dropped", "out_of_order", "no_vibrator")

    fun encode(frame: BluetoothFrame): String = when (frame) {
        is BluetoothFrame.Join -> "ML1\tJOIN\t${frame.code}"
        is BluetoothFrame.Ready -> "ML1\tREADY\t${frame.code}\t${frame.time}\t${frame.lastSeq}"
        is BluetoothFrame.Signal -> "ML1\tSIGNAL\t${frame.id}\t${frame.seq}\t${frame.type.name}\t${frame.time}"
        is BluetoothFrame.Ack -> "ML1\tACK\t${frame.id}\t${frame.status}"
        BluetoothFrame.Rejected -> "ML1\tREJECTED"
    }.also {
        // Values that break decode's rules, such as a tab inside an id or a seq of 0, make this
        // comparison fail.
        if (decode(it) != frame) throw IllegalArgumentException("Trama Bluetooth inválida")
    }

    /**
     * Any failed require, number parse or enum lookup below is caught by runCatching and becomes
     * null.
     */
    fun decode(line: String): BluetoothFrame? = runCatching {
        require(line.length <= MAX_FRAME && '\n' !in line && '\r' !in line)
        val p = line.split('\t')
        require(p.first() == "ML1")
        when (p.getOrNull(1)) {
            "JOIN" -> {
                require(p.size == 3 && SessionCode.isValid(p[2]))
                BluetoothFrame.Join(p[2])
            }
            "READY" -> {
                require(p.size == 5 && SessionCode.isValid(p[2]))
                BluetoothFrame.Ready(p[2], p[3].toLong().also{require(it > 0)}, p[4].toLong().also{require(it >= 0)})
            }
            "SIGNAL" -> {
                require(p.size == 6 && idPattern.matches(p[2]))
                BluetoothFrame.Signal(p[2], p[3].toLong().also{require(it>0)}, SignalType.valueOf(p[4]), p[5].toLong().also{require(it>0)})
            }
            "ACK" -> {
                // Example: "ML1\tACK\tab1\tplayed" splits into four parts and is accepted; a
                // status of "lost" is not in statuses, so decode returns null.
                require(p.size == 4 && idPattern.matches(p[2]) && p[3] in statuses)
                BluetoothFrame.Ack(p[2], p[3])
            }
            "REJECTED" -> {
                require(p.size == 2)
                BluetoothFrame.Rejected
            }
            else -> error("Versión o comando desconocido")
        }
    }.getOrNull()

    @Throws(IOException::class)
    fun write(writer: BufferedWriter, frame: BluetoothFrame) {
        writer.write(encode(frame))
        writer.write("\n")
        writer.flush()
    }

    @Throws(IOException::class)
    fun read(reader: BufferedReader): BluetoothFrame? {
        val line = StringBuilder()
        while (true) {
            val c = reader.read()
            // End of stream before any character means the peer closed between frames, but end of
            // stream mid-line is an error.
            if (c == -1 && line.isEmpty()) return null
            if (c == -1) throw IOException("Mensaje Bluetooth incompleto")
            if (c == '\n'.code) break
            // This check runs before appending, so exactly 256 characters followed by a newline
            // pass, while a 257th character throws.
            if (line.length >= MAX_FRAME) throw IOException("Mensaje Bluetooth demasiado largo")
            line.append(c.toChar())
        }
        // Unlike decode, read treats a malformed line as an IOException, not null.
        return decode(line.toString()) ?: throw IOException("Mensaje Bluetooth inválido")
    }
}
