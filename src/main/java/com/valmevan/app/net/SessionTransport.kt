/*
 * Defines the session operations both connection modes provide, covering sign-in, creating or
 * joining a session, signal and ack streams, presence and the server clock offset.
 * sessionTransport picks the implementation for a ConnectionMode. Members with bodies are
 * optional: connectionError emits a single null, disconnect does nothing, release calls
 * disconnect, and the paired-phone list is empty unless overridden.
 */
package com.valmevan.app.net

import android.content.Context
import com.valmevan.app.core.Ack
import com.valmevan.app.core.Role
import com.valmevan.app.core.Signal
import com.valmevan.app.core.SignalType
import com.valmevan.app.data.SettingsStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Contrato común para los distintos modos de conexión. */
interface SessionTransport {
    fun connected(): Flow<Boolean>
    suspend fun ensureSignedIn(): String
    suspend fun createSession(uid: String, serverNowMs: Long): String
    suspend fun join(code: String, uid: String)
    fun observeOperatorLinked(code: String): Flow<Boolean>
    fun observeSignals(code: String, sinceServerMs: Long): Flow<Signal>
    fun writeAck(code: String, signalId: String, status: String)
    suspend fun closeSession(code: String)
    @Throws(IOException::class)
    suspend fun sendSignal(code: String, id: String, seq: Long, type: SignalType, clientTs: Long, uid: String)
    suspend fun lastSeq(code: String): Long
    fun newSignalId(code: String): String
    fun observeAcks(code: String): Flow<Ack>
    fun observePresence(code: String, role: Role): Flow<Boolean>
    fun connectionError(): Flow<String?> = flowOf(null)
    fun markOnline(code: String, role: Role)
    fun serverOffset(): Flow<Long>
    fun disconnect() {}
    /** Libera la conexión; por defecto equivale a [disconnect]. */
    fun release() = disconnect()

    fun pairedPhones(): List<PairedPhone> = emptyList()
    fun selectPhone(address: String) {}
}

/**
 * Each call builds a new instance; only the Bluetooth mode uses the context and a SettingsStore.
 */
fun sessionTransport(context: Context, mode: ConnectionMode): SessionTransport =
    when (mode) {
        ConnectionMode.INTERNET -> SessionRepository()
        ConnectionMode.BLUETOOTH -> BluetoothRepository(context, SettingsStore(context))
    }
