/*
 * Implements SessionTransport with Firebase Realtime Database and anonymous Firebase Auth, keeping
 * each session under sessions/<code>. That node holds the receiver and operator uids, the expiry
 * time, per-role presence, signals keyed by push ids, and acks keyed by signal id. Reads are flows
 * built by two callbackFlow adapters, which attach a listener on collection and detach it when
 * collection stops. Most writes are awaited under fixed timeouts, but presence and ack writes are
 * only started.
 */
package com.valmevan.app.net

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.valmevan.app.core.Ack
import com.valmevan.app.core.Role
import com.valmevan.app.core.SessionCode
import com.valmevan.app.core.Signal
import com.valmevan.app.core.SignalType
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

/** Convierte errores comunes en mensajes útiles para el usuario. */
fun friendlyError(e: Throwable): String = when {
    e is TimeoutCancellationException ->
        "Sin respuesta del servidor. Revisa la conexión a internet."
    // This branch matches on the message text, ignoring case; a null message skips it.
    e.message?.contains("Permission denied", ignoreCase = true) == true ->
        "Acceso denegado: código incorrecto, sesión expirada, operador ya vinculado o reglas de Firebase sin publicar."
    else -> e.message ?: "Error desconocido"
}

/**
 * Realtime Database access for sessions, their presence, signals and acks.
 */
class SessionRepository : SessionTransport {

    companion object {
        /** Lifetime of a session, counted from its creation. */
        const val SESSION_TTL_MS = 8 * 60 * 60 * 1000L
    }

    private val db = FirebaseDatabase.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Presence node of the role last marked online; disconnect clears it, so a second disconnect
     * does nothing.
     */
    private var presence: DatabaseReference? = null

    private fun session(code: String) = db.getReference("sessions").child(code)
    private fun signals(code: String) = session(code).child("signals")

    /**
     * Reuses the signed-in uid; otherwise signs in anonymously and fails with a timeout after 10
     * s.
     */
    override suspend fun ensureSignedIn(): String =
        auth.currentUser?.uid
            ?: withTimeout(10_000) { auth.signInAnonymously().await().user!!.uid }

    // -- Observation -----------------------------------------------------------

    override fun connected(): Flow<Boolean> =
        db.getReference(".info/connected").snapshots().map { it.value == true }

    /**
     * A missing or non-numeric offset becomes 0, so the local and server clocks are treated as
     * equal.
     */
    override fun serverOffset(): Flow<Long> =
        db.getReference(".info/serverTimeOffset").snapshots()
            .map { (it.value as? Number)?.toLong() ?: 0L }

    override fun observeOperatorLinked(code: String): Flow<Boolean> =
        session(code).child("operator").snapshots().map { it.exists() }

    override fun observePresence(code: String, role: Role): Flow<Boolean> =
        session(code).child("presence").child(role.key).child("online").snapshots()
            .map { it.value == true }

    /**
     * Delivers only signals whose server-set ts is at or above sinceServerMs, first the existing
     * ones and then new ones; entries that toSignal cannot map are dropped.
     */
    override fun observeSignals(code: String, sinceServerMs: Long): Flow<Signal> =
        signals(code).orderByChild("ts").startAt(sinceServerMs.toDouble())
            .childAdded().mapNotNull { it.toSignal() }

    /**
     * On collection, the last 20 acks in key order are replayed, followed by new ones as they are
     * added; entries lacking at, status or a key are skipped.
     */
    override fun observeAcks(code: String): Flow<Ack> =
        session(code).child("acks").limitToLast(20).childAdded().mapNotNull { snap ->
            val at = snap.longAt("at") ?: return@mapNotNull null
            val status = snap.child("status").getValue(String::class.java) ?: return@mapNotNull null
            Ack(snap.key ?: return@mapNotNull null, at, status)
        }

    // -- Lifecycle -------------------------------------------------------------

    override suspend fun createSession(uid: String, serverNowMs: Long): String {
        var last: Exception? = null
        // Makes up to five attempts, each with a new code from SessionCode.generate; a failed
        // write keeps its exception and moves on to the next code.
        repeat(5) {
            val code = SessionCode.generate()
            // Example: serverNowMs 1,000,000 gives expiresAt 29,800,000, while the server fills in
            // createdAt itself.
            val data = mapOf(
                "receiver" to uid,
                "createdAt" to ServerValue.TIMESTAMP,
                "expiresAt" to serverNowMs + SESSION_TTL_MS,
            )
            try {
                withTimeout(8_000) { session(code).setValue(data).await() }
                return code
            } catch (e: TimeoutCancellationException) {
                // TimeoutCancellationException is itself an Exception, so without this rethrow a
                // timeout would be swallowed and retried; instead, it ends createSession at once.
                throw e
            } catch (e: Exception) {
                last = e
            }
        }
        throw last ?: IllegalStateException("No se pudo crear la sesión")
    }

    override suspend fun join(code: String, uid: String) {
        withTimeout(8_000) { session(code).child("operator").setValue(uid).await() }
    }

    /** Highest existing signal seq, or 0 when there is none. */
    override suspend fun lastSeq(code: String): Long = withTimeout(8_000) {
        // Ordering by seq and keeping one child fetches only the top entry; a missing or
        // non-numeric seq on that entry also gives 0.
        val snap = signals(code).orderByChild("seq").limitToLast(1).get().await()
        snap.children.firstOrNull()?.longAt("seq") ?: 0L
    }

    override suspend fun closeSession(code: String) {
        withTimeout(5_000) { session(code).removeValue().await() }
    }

    // -- Presence --------------------------------------------------------------

    override fun markOnline(code: String, role: Role) {
        val ref = session(code).child("presence").child(role.key)
        presence = ref
        // This is registered before the online write, so if the client drops, the server records
        // the role as offline with its own timestamp.
        ref.onDisconnect().setValue(mapOf("online" to false, "at" to ServerValue.TIMESTAMP))
        ref.setValue(mapOf("online" to true, "at" to ServerValue.TIMESTAMP))
    }

    override fun disconnect() {
        presence?.let {
            // A deliberate leave writes offline directly and cancels the pending server-side write
            // registered in markOnline.
            it.setValue(mapOf("online" to false, "at" to ServerValue.TIMESTAMP))
            it.onDisconnect().cancel()
        }
        presence = null
    }

    // -- Signals & acks --------------------------------------------------------

    override fun newSignalId(code: String): String = signals(code).push().key!!

    override suspend fun sendSignal(
        code: String, id: String, seq: Long, type: SignalType, clientTs: Long, uid: String
    ) {
        val data = mapOf(
            "seq" to seq,
            "type" to type.name,
            "ts" to ServerValue.TIMESTAMP,
            "clientTs" to clientTs,
            "sender" to uid,
        )
        // The server sets ts, and observeSignals orders and filters on it; clientTs keeps the
        // sender's own clock.
        withTimeout(5_000) { signals(code).child(id).setValue(data).await() }
    }

    override fun writeAck(code: String, signalId: String, status: String) {
        // The write's task is not awaited, so the caller learns of neither completion nor failure;
        // because the key is the signal id, a second ack overwrites the first.
        session(code).child("acks").child(signalId)
            .setValue(mapOf("at" to ServerValue.TIMESTAMP, "status" to status))
    }

    // -- Mapping ---------------------------------------------------------------

    private fun DataSnapshot.longAt(name: String): Long? =
        (child(name).value as? Number)?.toLong()

    private fun DataSnapshot.toSignal(): Signal? {
        // A type name that is not a SignalType becomes null, which drops the signal rather than
        // failing the flow.
        val type = child("type").getValue(String::class.java)?.let { runCatching { SignalType.valueOf(it) }.getOrNull() }
            ?: return null
        // A missing key, seq, ts or clientTs drops the signal; a missing sender becomes an empty
        // string.
        return Signal(
            key ?: return null,
            longAt("seq") ?: return null,
            type,
            longAt("ts") ?: return null,
            longAt("clientTs") ?: return null,
            child("sender").getValue(String::class.java) ?: "",
        )
    }

    // -- Flow adapters ---------------------------------------------------------

    private fun Query.snapshots(): Flow<DataSnapshot> = callbackFlow {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                trySend(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
                // A cancelled listener ends the flow, using the database error as its exception.
                close(error.toException())
            }
        }
        addValueEventListener(listener)
        // Keeps the flow open until the collector stops, then detaches the listener.
        awaitClose { removeEventListener(listener) }
    }

    private fun Query.childAdded(): Flow<DataSnapshot> = callbackFlow {
        val listener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                trySend(snapshot)
            }

            // Only additions are emitted, so observers never see later edits to a child or its
            // removal.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) = Unit
            override fun onChildRemoved(snapshot: DataSnapshot) = Unit
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) = Unit

            override fun onCancelled(error: DatabaseError) {
                close(error.toException())
            }
        }
        addChildEventListener(listener)
        awaitClose { removeEventListener(listener) }
    }
}
