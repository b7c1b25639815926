package dev.telsalio.core

/**
 * How fast this game is spoken, as a smoothed characters-per-second rate.
 */
class DialoguePace(private val config: EngineConfig = EngineConfig.standard) {
    /** Characters per second of speech, a smoothed rolling average. Null = no signal yet. */
    var charactersPerSecond: Double? = null
        private set

    private var lastActivityTime: Double? = null

    /** Forget the pace once nothing has been heard for long enough to be a new stretch. */
    fun observe(hasSubtitles: Boolean, now: Double) {
        val last = lastActivityTime
        if (hasSubtitles) {
            // The first line after a long silence starts a new stretch, so its pace is not blended
            // with the old one.
            if (last != null && now - last > config.dialogueResetSeconds) charactersPerSecond = null
            lastActivityTime = now
        } else if (last != null && now - last > config.dialogueResetSeconds) {
            charactersPerSecond = null
            // Cleared as well, so the reset happens once and later silent frames do nothing.
            lastActivityTime = null
        }
    }

    /** Fold a newly heard line's pace into the smoothed average. */
    fun learn(sample: Double) {
        val current = charactersPerSecond
        // For example, with current 12, sample 20 and weight 0.25, the result is 12·0.75 + 20·0.25
        // = 14.
        charactersPerSecond = if (current == null) sample else
            current * (1 - config.tempoDialogueWeight) + sample * config.tempoDialogueWeight
    }

    /** For a new turn: no memory of how fast the last one was spoken. */
    fun reset() {
        charactersPerSecond = null
        lastActivityTime = null
    }
}
