/*
 * Runs a session link over Bluetooth RFCOMM between two bonded phones. One side calls
 * createSession to listen and accept, and the other calls join to connect and send the session
 * code in a Join frame. After the Ready handshake, the host reads Signal frames into a shared flow
 * and writes Ack frames back, while the joiner sends signals and reads acks. An epoch counter,
 * raised by each disconnect, tags every connection attempt; stateLock guards the socket, writer,
 * server and link so that stale coroutines cannot reattach. Timeouts work by closing the socket
 * after a delay, which unblocks blocking I/O.
 */
package com.valmevan.app.net

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.valmevan.app.core.Ack
import com.valmevan.app.core.Role
import com.valmevan.app.core.SessionCode
import com.valmevan.app.core.Signal
import com.valmevan.app.core.SignalType
import com.valmevan.app.data.SettingsStore
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Transporte directo por Bluetooth entre dos teléfonos Android emparejados:
// intercambia señales y confirmaciones.
class BluetoothRepository(
    context: Context,
    private val settings: SettingsStore,
) : SessionTransport {
    /**
     * Can be null on devices without the Bluetooth service; adapter() turns that into an error
     * message.
     */
    private val manager = context.applicationContext
        .getSystemService(BluetoothManager::class.java)
    /**
     * SupervisorJob keeps one failing loop or timer from cancelling the whole scope, and IO suits
     * the blocking accept, read and write calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Becomes true only in markReady and false in detach or disconnect; several observe methods
     * return this same flow.
     */
    private val link = MutableStateFlow(false)
    /**
     * Host clock minus local clock in ms, set by join from the Ready frame; it stays 0 on the
     * hosting phone.
     */
    private val offset = MutableStateFlow(0L)
    private val linkError = MutableStateFlow<String?>(null)
    /**
     * The extra buffer of 16 lets emit go on without suspending while slow collectors catch up.
     */
    private val received = MutableSharedFlow<Signal>(extraBufferCapacity = 16)
    private val acknowledgements = MutableSharedFlow<Ack>(extraBufferCapacity = 16)
    /**
     * stateLock guards epoch, socket, writer, server and link; writeLock keeps frames from
     * interleaving, and it is always taken before stateLock.
     */
    private val stateLock = Any()
    private val writeLock = Any()

    private var selectedAddress: String? = null
    @Volatile private var server: BluetoothServerSocket? = null
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var writer: BufferedWriter? = null
    private var task: Job? = null
    /**
     * Each connection captures this value right after disconnect; any later disconnect raises it,
     * so older loops see a mismatch and stop.
     */
    @Volatile private var epoch = 0L
    /**
     * The highest sequence the host has received; a joiner copies the host's value from Ready.
     */
    @Volatile private var lastSequence = 0L

    /**
     * Throws with a user-facing message when no adapter exists or Bluetooth is turned off.
     */
    private fun adapter(): BluetoothAdapter {
        val value = manager?.adapter
            ?: throw IllegalStateException("Este teléfono no dispone de Bluetooth")
        if (!value.isEnabled) throw IllegalStateException("Activa Bluetooth en los ajustes de Android")
        return value
    }

    /**
     * Only checks that Bluetooth is usable; the returned id is fixed.
     */
    override suspend fun ensureSignedIn(): String {
        adapter()
        return "bluetooth"
    }

    override fun connected() = link
    override fun serverOffset() = offset
    override fun connectionError() = linkError
    /**
     * The code and role are ignored, so operator link and presence both mirror the single link
     * flow.
     */
    override fun observeOperatorLinked(code: String) = link
    override fun observePresence(code: String, role: Role) = link
    /**
     * sinceServerMs is ignored; with no replay, signals emitted while nobody collects are not
     * kept.
     */
    override fun observeSignals(code: String, sinceServerMs: Long) = received
    override fun observeAcks(code: String) = acknowledgements
    override suspend fun lastSeq(code: String) = lastSequence
    override fun markOnline(code: String, role: Role) = Unit
    override fun newSignalId(code: String) = UUID.randomUUID().toString()

    /**
     * Lists bonded devices only, puts a default label in place of a null name, and sorts by name.
     */
    override fun pairedPhones(): List<PairedPhone> =
        adapter().bondedDevices
            .map { PairedPhone(it.address, it.name ?: "Teléfono Bluetooth") }
            .sortedBy { it.name }

    /**
     * Only the address format is checked here; join checks that the device is bonded.
     */
    override fun selectPhone(address: String) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw IllegalArgumentException("Selecciona un teléfono emparejado")
        }
        selectedAddress = address
    }

    override suspend fun createSession(uid: String, serverNowMs: Long): String =
        withContext(Dispatchers.IO) {
            // disconnect raises epoch and closes any earlier link, so the generation captured next
            // belongs to this session.
            disconnect()
            val generation = epoch
            val code = SessionCode.generate()
            val listening = adapter().listenUsingRfcommWithServiceRecord(
                "Valmevan Dual",
                SERVICE_UUID,
            )
            // If a disconnect ran after the capture, the new server socket is closed and the call
            // ends as cancelled.
            synchronized(stateLock) {
                if (epoch != generation) { listening.close(); throw CancellationException() }
                server = listening
            }
            lastSequence = 0L
            offset.value = 0L
            linkError.value = null
            // Serves one peer at a time; when a peer drops, the loop goes back to accept so the
            // operator can reconnect with the same code.
            task = scope.launch {
                var current: BluetoothSocket? = null
                try {
                    while (isActive && generation == epoch) {
                        current = null
                        try {
                            // Blocks until a peer connects or the server socket is closed; a close
                            // leaves current null, and the catch block then breaks the loop.
                            val accepted = listening.accept()
                            current = accepted
                            // Peers that are not bonded are dropped before any data is read.
                            if (accepted.remoteDevice.bondState != BluetoothDevice.BOND_BONDED) {
                                accepted.close(); detach(accepted); continue
                            }
                            attach(accepted, generation)
                            val lines = accepted.inputStream.bufferedReader(Charsets.UTF_8)
                            val out = accepted.outputStream.bufferedWriter(Charsets.UTF_8)
                            // Gives the peer 10 s to send Join; after that the socket is closed,
                            // and the blocked read fails.
                            val timeout = closeAfter(accepted, 10_000L)
                            val join = try { BluetoothWire.read(lines) }
                                finally { timeout.cancel() }
                            // Data-class equality compares the code, and a null read at end of
                            // stream is also rejected.
                            if (join != BluetoothFrame.Join(code)) {
                                BluetoothWire.write(out, BluetoothFrame.Rejected)
                                detach(accepted); continue
                            }
                            // Sends the host's wall clock and lastSequence, so the joiner can work
                            // out the clock offset and continue numbering.
                            BluetoothWire.write(out, BluetoothFrame.Ready(
                                code,
                                System.currentTimeMillis(),
                                lastSequence,
                            ))
                            markReady(accepted, generation, out)
                            linkError.value = null
                            // Returns when the stream ends or the epoch changes; a non-Signal
                            // frame throws instead.
                            receiveSignals(lines, accepted.remoteDevice.address, generation)
                            detach(accepted)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // The message is set only for the current generation; a null current
                            // means accept itself failed, which ends the loop, while a failed peer
                            // is detached and accept resumes.
                            if (generation == epoch) {
                                linkError.value = if (current == null) {
                                    "Activa Bluetooth, cierra esta sesión y crea una nueva."
                                } else {
                                    "Bluetooth desconectado. Vuelve a conectar desde el operador."
                                }
                            }
                            if (current == null) break
                            detach(current)
                        }
                    }
                } catch (error: Throwable) {
                    current?.let(::detach)
                    throw error
                }
                runCatching { listening.close() }
            }
            code
        }

    override suspend fun join(code: String, uid: String) = withContext(Dispatchers.IO) {
        if (!SessionCode.isValid(code)) throw IllegalArgumentException("Escribe el código del mentalista")
        val address = selectedAddress ?: throw IllegalStateException("Selecciona el teléfono del mentalista")
        disconnect()
        val generation = epoch
        val device = adapter().getRemoteDevice(address)
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            throw IllegalStateException("Empareja primero los teléfonos en Android")
        }
        // Attaching before connect lets a concurrent disconnect close the socket and abort the
        // blocking connect.
        val attempt = device.createRfcommSocketToServiceRecord(SERVICE_UUID)
        attach(attempt, generation)
        // A single 15 s limit covers both connect and the Ready handshake.
        val timeout = closeAfter(attempt, 15_000L)
        try {
            attempt.connect()
            val lines = attempt.inputStream.bufferedReader(Charsets.UTF_8)
            val out = attempt.outputStream.bufferedWriter(Charsets.UTF_8)
            BluetoothWire.write(out, BluetoothFrame.Join(code))
            val ready = BluetoothWire.read(lines)
            if (ready == BluetoothFrame.Rejected) throw IOException("Código de sesión incorrecto")
            if (ready !is BluetoothFrame.Ready || ready.code != code) {
                throw IllegalStateException("La otra app no es compatible con Valmevan Dual")
            }
            if (generation != epoch) throw IllegalStateException("Conexión cancelada")
            // For example, host time 10_000 and local time 9_400 give an offset of 600 ms.
            offset.value = ready.time - System.currentTimeMillis()
            lastSequence = ready.lastSeq
            markReady(attempt, generation, out)
            linkError.value = null
            // Reads only Ack frames; any other frame, end of stream or error ends the link, and
            // the finally block reports it.
            task = scope.launch {
                try {
                    while (isActive && epoch == generation) {
                        val frame = BluetoothWire.read(lines) ?: break
                        if (frame !is BluetoothFrame.Ack) throw IOException("Confirmación Bluetooth inválida")
                        acknowledgements.emit(Ack(frame.id, System.currentTimeMillis(), frame.status))
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Se informa al quedar fuera del lazo.
                } finally {
                    // A link dropped by a newer disconnect is not reported as an error.
                    if (generation == epoch) {
                        linkError.value = "Bluetooth desconectado. Pulsa Volver a conectar."
                    }
                    detach(attempt)
                }
            }
        } catch (error: CancellationException) {
            detach(attempt)
            throw error
        } catch (error: Exception) {
            detach(attempt)
            // Every non-cancellation failure becomes an IOException that keeps the original
            // message, with a fallback text when there is none.
            throw IOException(error.message ?: "No se pudo conectar. Activa recepción en el mentalista.", error)
        } finally {
            timeout.cancel()
        }
    }

    private suspend fun receiveSignals(
        lines: BufferedReader,
        peer: String,
        generation: Long,
    ) {
        while (generation == epoch) {
            val frame = BluetoothWire.read(lines) ?: break
            if (frame !is BluetoothFrame.Signal) throw IOException("Señal Bluetooth inválida")
            // maxOf keeps lastSequence from going down on duplicate or out-of-order frames.
            lastSequence = maxOf(lastSequence, frame.seq)
            // The sender's timestamp fills both time fields, and the peer's address identifies the
            // sender.
            received.emit(Signal(
                frame.id,
                frame.seq,
                frame.type,
                frame.time,
                frame.time,
                peer,
            ))
        }
    }

    override suspend fun sendSignal(
        code: String,
        id: String,
        seq: Long,
        type: SignalType,
        clientTs: Long,
        uid: String,
    ) {
        // Snapshot of the socket at call time; the 5 s timer closes it if the write blocks.
        val current = socket ?: throw IOException("Bluetooth desconectado")
        val timeout = closeAfter(current, 5_000L)
        try {
            withContext(Dispatchers.IO) {
                synchronized(writeLock) {
                    val out = synchronized(stateLock) {
                        // Checks again under the lock, because the link may have dropped or
                        // changed while this call waited on writeLock.
                        if (!link.value || socket !== current) throw IllegalStateException("Bluetooth desconectado")
                        writer ?: throw IOException("Bluetooth desconectado")
                    }
                    val local = System.currentTimeMillis()
                    // Signal age on the host clock: local 9_400 + offset 600 − clientTs 9_000 =
                    // 1_000 ms, which is rejected if it exceeds maxAgeMs.
                    val corrected = local + offset.value - clientTs
                    if (corrected > settings.load().maxAgeMs) {
                        throw IllegalStateException("Señal descartada por antigua; vuelve a pulsar")
                    }
                    BluetoothWire.write(out, BluetoothFrame.Signal(id, seq, type, clientTs))
                }
            }
        } finally {
            timeout.cancel()
        }
    }

    // Envío sin esperar; si la escritura falla se suelta la conexión.
    override fun writeAck(code: String, signalId: String, status: String) {
        // Does nothing when no link exists.
        val current = socket ?: return
        scope.launch {
            val timeout = closeAfter(current, 5_000L)
            try {
                synchronized(writeLock) {
                    synchronized(stateLock) {
                        // Writes only if the snapshot socket is still the active one; otherwise
                        // the ack is dropped without error.
                        if (socket === current) writer else null
                    }?.let { BluetoothWire.write(it, BluetoothFrame.Ack(signalId, status)) }
                }
            } catch (error: Exception) {
                detach(current)
            } finally {
                timeout.cancel()
            }
        }
    }

    /**
     * The caller must cancel the returned job once the guarded operation finishes, or the socket
     * is closed later anyway.
     */
    private fun closeAfter(current: BluetoothSocket, timeoutMs: Long): Job =
        scope.launch {
            delay(timeoutMs)
            runCatching { current.close() }
        }

    /**
     * Publishes the socket only if the generation is still current; otherwise it closes the socket
     * and throws cancellation.
     */
    private fun attach(current: BluetoothSocket, generation: Long) {
        synchronized(stateLock) {
            if (generation != epoch) { current.close(); throw CancellationException() }
            socket = current
        }
    }

    /**
     * Sets the writer and raises link only while the generation and socket both still match, so a
     * superseded handshake cannot mark the link up.
     */
    private fun markReady(
        current: BluetoothSocket,
        generation: Long,
        out: BufferedWriter,
    ) {
        synchronized(stateLock) {
            if (generation != epoch || socket !== current) throw CancellationException()
            writer = out
            link.value = true
        }
    }

    /**
     * Clears shared state only when this socket is the active one, so a stale loop cannot undo a
     * newer link; the given socket is closed in every case.
     */
    private fun detach(current: BluetoothSocket) {
        synchronized(stateLock) {
            if (socket === current) {
                socket = null
                writer = null
                link.value = false
            }
        }
        runCatching { current.close() }
    }

    override suspend fun closeSession(code: String) = disconnect()

    /**
     * Raising epoch first makes every running loop stale; closing the sockets unblocks accept and
     * read, which cancelling the task alone does not interrupt.
     */
    override fun disconnect() {
        synchronized(stateLock) {
            epoch++
            task?.cancel()
            task = null
            runCatching { socket?.close() }
            runCatching { server?.close() }
            socket = null
            server = null
            writer = null
            link.value = false
        }
    }

    /**
     * After this the scope is cancelled, so later launches on it will not run.
     */
    override fun release() {
        disconnect()
        scope.cancel()
    }

    companion object {
        // UUID fijo del servicio RFCOMM que comparten ambos teléfonos.
        val SERVICE_UUID: UUID =
            UUID.fromString("37ce38ad-ce92-4d16-bcf1-a193e2ba2ecd")
    }
}
