package com.valmevan.app.core

/**
 * Bounded pending queue. When over capacity the OLDEST entry is dropped and returned.
 */
class SignalQueue(
    private val maxPending: Int = 3,
) {
    private val items = ArrayDeque<Signal>()
    val size: Int get() = items.size

    /** @return the dropped oldest signal if the bound was exceeded, else null. */
    fun offer(s: Signal): Signal? {
        items.addLast(s)
        // With maxPending 3, a fourth offer returns the first signal; the new one is always kept.
        return if (items.size > maxPending) items.removeFirst() else null
    }

    /**
     * Returns null when empty.
     */
    fun poll(): Signal? = items.removeFirstOrNull()

    fun clear() = items.clear()
}
