package dev.telsalio.core

/**
 * Decides when problems should be spoken to the player. Faults are summarized by category; at most
 * one regular and one final announcement can be pending at a time, and a category repeats only
 * after new failures and once the repeat interval has passed.
 */
class ProblemAnnouncer(private val config: EngineConfig = EngineConfig.standard) {

    /** Call when speech could not be produced. Returns the announcement to speak now, or null. */
    fun onFailure(failure: SpeechFailure, nowSeconds: Double): Announcement? {
        val kind = Announcement.forFailure(failure)
        val state = states.getValue(kind)

        if (kind == Announcement.RateLimited) {
            // Drops are recorded before the pending check, so they count toward the threshold even
            // while another announcement blocks speech.
            recordRateDrop(state, nowSeconds)
        }

        // A final announcement may pend alongside a regular one; a regular announcement only pends
        // while nothing else is pending.
        val canPend = if (kind.isFinal) pendingFinal == null else pending == null && pendingFinal == null
        if (canPend && shouldAnnounce(kind, state, nowSeconds)) {
            if (kind.isFinal) pendingFinal = kind else pending = kind
            return kind
        }

        // Cannot start speech now. Remember that something failed so a later reminder can be spoken.
        state.hasDropSincePlayed = true
        return null
    }

    /** Call after the speaking component has played the announcement. */
    fun onPlayed(kind: Announcement, nowSeconds: Double) {
        clearPending(kind)
        val state = states.getValue(kind)
        state.hasSpoken = true
        state.lastPlayedAt = nowSeconds
        state.hasDropSincePlayed = false
    }

    /** Call if the speaking component could not start this announcement. */
    fun onDropped(kind: Announcement) {
        clearPending(kind)
    }

    private fun clearPending(kind: Announcement) {
        if (pending == kind) pending = null
        if (pendingFinal == kind) pendingFinal = null
    }

    /** Call when a line arrives from the network. Resets the state of every non-final kind. */
    fun onNetworkLine() {
        for ((kind, state) in states) {
            // Final kinds keep hasSpoken here, so they stay spoken once until reset.
            if (!kind.isFinal) {
                state.lastPlayedAt = null
                state.hasDropSincePlayed = false
                state.hasSpoken = false
                state.rateDrops.clear()
            }
        }
    }

    fun reset() {
        // Unlike onNetworkLine, this also clears both pending slots.
        pending = null
        pendingFinal = null
        for (state in states.values) {
            state.lastPlayedAt = null
            state.hasDropSincePlayed = false
            state.hasSpoken = false
            state.rateDrops.clear()
        }
    }

    private fun recordRateDrop(state: KindState, nowSeconds: Double) {
        state.rateDrops += nowSeconds
        // Drops further back than the window are removed. With a window of 10 and now 25, a drop
        // at 14 goes and one at 15 stays.
        state.rateDrops.removeAll { nowSeconds - it > config.announcementRateWindowSeconds }
    }

    /**
     * The rate-drop threshold applies only before the first play. After that, RateLimited follows
     * the same repeat rule as other kinds.
     */
    private fun shouldAnnounce(kind: Announcement, state: KindState, nowSeconds: Double): Boolean =
        when {
            // A final announcement is spoken once.
            kind.isFinal -> !state.hasSpoken
            // After the first spoken announcement, a reminder needs a new failure and the repeat interval.
            state.lastPlayedAt != null ->
                state.hasDropSincePlayed && nowSeconds - state.lastPlayedAt!! >= config.announcementRepeatSeconds
            // Rate limiting is only announced after enough drops within the rate window.
            kind == Announcement.RateLimited -> state.rateDrops.size >= config.announcementRateDrops
            else -> true
        }

    private class KindState {
        var lastPlayedAt: Double? = null
        var hasDropSincePlayed = false
        var hasSpoken = false
        val rateDrops = ArrayList<Double>()
    }

    /**
     * Every kind gets an entry, so getValue never throws.
     */
    private val states = Announcement.entries.associateWith { KindState() }
    private var pending: Announcement? = null
    private var pendingFinal: Announcement? = null
}
