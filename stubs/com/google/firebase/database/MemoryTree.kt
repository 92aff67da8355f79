// Part of the Firebase Realtime Database stand-in (see FirebaseDatabase.kt): the process's tree,
// its listeners and the one access rule the app relies on.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

internal object MemoryTree {
    private var root: Map<String, Any?> =
        mapOf(".info" to mapOf("connected" to true, "serverTimeOffset" to 0L))
    private val watches = mutableListOf<Watch>()
    private var lastKey = 0L

    private class Watch(val query: Query, val listener: Any, var last: Any?) {
        val seen = HashSet<String>()
    }

    /** Unique keys that sort in creation order. */
    @Synchronized fun newKey(): String {
        lastKey = maxOf(System.currentTimeMillis() * 1000, lastKey + 1)
        return "-" + lastKey.toString(36).padStart(12, '0')
    }

    private fun read(path: List<String>): Any? = path.fold(root as Any?) { node, k -> (node as? Map<*, *>)?.get(k) }

    @Synchronized fun write(path: List<String>, value: Any?): Task<Void?> {
        val now = System.currentTimeMillis()
        val stored = normalize(value, now)
        if (!allowed(path, stored, now)) return Task(null, DatabaseException("Permission denied"))
        @Suppress("UNCHECKED_CAST")
        root = put(root, path, stored) as Map<String, Any?>? ?: emptyMap()
        // Listeners run synchronously on the writing thread, inside the lock, before the write
        // returns; Firebase delivers events on Android's main thread.
        watches.toList().filter { related(it.query.path, path) }.forEach(::deliver)
        return Task(null, null)
    }

    /** An operator links only to a live session that has no other operator. */
    private fun allowed(path: List<String>, value: Any?, now: Long): Boolean {
        // Every other path is writable here; Firebase checks each write against the project's
        // security rules.
        if (path.size != 3 || path[0] != "sessions" || path[2] != "operator") return true
        val session = read(path.dropLast(1)) as? Map<*, *> ?: return false
        val expiresAt = (session["expiresAt"] as? Number)?.toLong() ?: return false
        val operator = session["operator"]
        return expiresAt > now && (operator == null || operator == value)
    }

    private fun normalize(value: Any?, now: Long): Any? = when (value) {
        ServerValue.TIMESTAMP -> now
        is Map<*, *> -> value.entries
            .mapNotNull { (k, v) -> normalize(v, now)?.let { k.toString() to it } }
            .toMap().ifEmpty { null }
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        else -> value
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = node as? Map<*, *> ?: emptyMap<String, Any?>()
        val child = put(map[path[0]], path.drop(1), value)
        val next = if (child == null) map - path[0] else map + (path[0] to child)
        return next.ifEmpty { null }
    }

    private fun related(a: List<String>, b: List<String>) =
        a.zip(b).all { (x, y) -> x == y }

    /** The children the query selects, in its order. */
    private fun children(q: Query): List<Pair<String, Any?>> {
        val node = read(q.path) as? Map<*, *> ?: return emptyList()
        fun ranked(v: Any?) = q.orderBy?.let { (v as? Map<*, *>)?.get(it) }
        val rank = compareBy<Pair<String, Any?>, Any?>(order) { ranked(it.second) }
        val sorted = node.map { (k, v) -> k as String to v }.sortedWith(rank.thenBy { it.first })
        val started = q.start?.let { s -> sorted.filter { order.compare(ranked(it.second), s) >= 0 } } ?: sorted
        return q.limit?.let { started.takeLast(it) } ?: started
    }

    /** Null first, then false/true, numbers, strings and nodes. */
    private val order = Comparator<Any?> { a, b ->
        fun kind(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; else -> 4 }
        when {
            kind(a) != kind(b) -> kind(a) - kind(b)
            a is Boolean -> a.compareTo(b as Boolean)
            a is Number -> a.toDouble().compareTo((b as Number).toDouble())
            a is String -> a.compareTo(b as String)
            else -> 0
        }
    }

    @Synchronized fun snapshot(q: Query): DataSnapshot {
        val value = read(q.path)
        val shown = if (value is Map<*, *>) LinkedHashMap(children(q).toMap()).ifEmpty { null } else value
        return DataSnapshot(q.path.lastOrNull(), shown)
    }

    @Synchronized fun listen(q: Query, listener: Any) {
        val watch = Watch(q, listener, Unit)
        watches += watch
        deliver(watch)
    }

    @Synchronized fun unlisten(listener: Any) {
        watches.removeAll { it.listener === listener }
    }

    private fun deliver(w: Watch) {
        when (val l = w.listener) {
            is ValueEventListener -> {
                val s = snapshot(w.query)
                if (s.value != w.last) { w.last = s.value; l.onDataChange(s) }
            }
            is ChildEventListener -> {
                val now = children(w.query)
                w.seen.retainAll(now.map { it.first }.toSet())
                var previous: String? = null
                for ((k, v) in now) {
                    if (w.seen.add(k)) l.onChildAdded(DataSnapshot(k, v), previous)
                    previous = k
                }
            }
        }
    }
}
