// Stand-in for Firebase Realtime Database, which no registry here serves (see README): only the
// members SessionRepository calls, over an in-memory tree held once per process, so every screen
// of one process shares it. It runs inside the app, so it is always connected and its clock is
// the server's.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

class FirebaseDatabase private constructor() {
    /**
     * Paths are not checked here; Firebase throws on characters such as # or $ in them.
     */
    fun getReference(path: String): DatabaseReference = DatabaseReference(segments(path))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic fun getInstance(): FirebaseDatabase = instance
    }
}

internal fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

object ServerValue {
    /** Replaced by the time of the write. */
    @JvmField val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}

class DatabaseException internal constructor(message: String) : RuntimeException(message)

class DatabaseError internal constructor(private val message: String) {
    fun toException() = DatabaseException(message)
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    fun exists() = value != null
    fun child(path: String): DataSnapshot =
        DataSnapshot(segments(path).lastOrNull(), segments(path).fold(value) { node, k -> (node as? Map<*, *>)?.get(k) })
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) }.orEmpty()
    /**
     * This is a plain cast: a stored Long asked for as Integer throws here, where Firebase
     * converts between number types.
     */
    fun <T> getValue(type: Class<T>): T? = type.cast(value)
}

/** A path with the ordering, start and limit that the app asks for. */
open class Query internal constructor(
    internal val path: List<String>,
    internal val orderBy: String? = null,
    internal val start: Double? = null,
    internal val limit: Int? = null,
) {
    fun orderByChild(name: String) = Query(path, name, start, limit)
    fun startAt(value: Double) = Query(path, orderBy, value, limit)
    fun limitToLast(n: Int) = Query(path, orderBy, start, n)
    fun get(): Task<DataSnapshot> = Task(MemoryTree.snapshot(this), null)
    fun addValueEventListener(listener: ValueEventListener) = listener.also { MemoryTree.listen(this, it) }
    fun addChildEventListener(listener: ChildEventListener) = listener.also { MemoryTree.listen(this, it) }
    fun removeEventListener(listener: ValueEventListener) = MemoryTree.unlisten(listener)
    fun removeEventListener(listener: ChildEventListener) = MemoryTree.unlisten(listener)
}

class DatabaseReference internal constructor(path: List<String>) : Query(path) {
    val key: String? get() = path.lastOrNull()
    fun child(path: String) = DatabaseReference(this.path + segments(path))
    fun push() = DatabaseReference(path + MemoryTree.newKey())
    /**
     * Any path is writable here, .info included, which the tests use to go offline; Firebase
     * refuses writes under .info.
     */
    fun setValue(value: Any?): Task<Void?> = MemoryTree.write(path, value)
    fun removeValue(): Task<Void?> = setValue(null)
    fun onDisconnect() = OnDisconnect()
}

/** Writes for a lost connection; this replacement never loses it, so they are accepted and never run. */
class OnDisconnect internal constructor() {
    fun setValue(value: Any?): Task<Void?> = Task(null, null)
    fun cancel(): Task<Void?> = Task(null, null)
}
