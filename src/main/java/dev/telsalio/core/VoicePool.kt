package dev.telsalio.core

/**
 * A fixed number of voice slots, assigned to speaker ids on demand. Assigning a NEW speaker to
 * a full pool takes the slot of the speaker that was assigned earliest, and [Placement] reports
 * exactly which speaker was evicted.
 *
 * Not thread-safe.
 */
class VoicePool(size: Int) {
    /**
     * A full pool always has a slot to evict only because the pool holds at least one slot.
     */
    init {
        require(size > 0) { "VoicePool needs at least one slot" }
    }

    class Placement(
        val index: Int,
        /** The speaker this assignment evicted, or null if no speaker was displaced. */
        val evicted: String?,
    )

    private val slots = arrayOfNulls<String>(size)

    /** Speaker ids in assignment order, oldest first. */
    private val order = mutableListOf<String>()

    /**
     * Return the slot holding [id], assigning one first if needed. Only a NEWLY assigned slot can
     * evict: `evicted` is non-null exactly when a different speaker was displaced from a full pool
     * (never the speaker itself, never a free slot).
     */
    fun acquire(id: String): Placement {
        /**
         * A speaker already holding a slot keeps its place in the order, so eviction follows first
         * assignment, not latest use.
         */
        indexOf(id)?.let { return Placement(it, evicted = null) }

        /**
         * A slot freed by release is reused before anyone is evicted.
         */
        val freeIndex = slots.indexOfFirst { it == null }
        if (freeIndex >= 0) {
            slots[freeIndex] = id
            order.add(id)
            return Placement(freeIndex, evicted = null)
        }

        /**
         * The order list and the slots hold the same ids, so a full pool always has an oldest
         * speaker.
         */
        val oldestSpeaker = order.firstOrNull()
            ?: error("VoicePool order and slots are out of sync")
        val slot = indexOf(oldestSpeaker)
            ?: error("VoicePool order and slots are out of sync")
        /**
         * The oldest entry is dropped before the newcomer is appended, so each id appears in the
         * order list once.
         */
        order.removeAt(0)
        slots[slot] = id
        order.add(id)
        return Placement(slot, evicted = oldestSpeaker)
    }

    fun release(id: String) {
        val slot = indexOf(id) ?: return
        slots[slot] = null
        order.remove(id)
    }

    /** Empty the whole pool, returning every speaker that held a slot. */
    fun releaseAll(): List<String> {
        // Copied before clearing, so the caller gets the ids oldest first, unaffected by the
        // clear.
        val released = order.toList()
        slots.fill(null)
        order.clear()
        return released
    }

    /** The slot holding [id], or null when it holds none. */
    fun indexOf(id: String): Int? =
        slots.indexOf(id).takeIf { it >= 0 }
}
