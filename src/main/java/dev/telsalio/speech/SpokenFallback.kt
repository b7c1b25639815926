package dev.telsalio.speech

import dev.telsalio.core.Announcement

/** Last resort when no clip exists for an announcement: speak it in the phone's voice. */
interface SpokenFallback {
    /**
     * Speaks [announcement] in [language] in the device's own voice. [onDone] runs when nothing
     * will be spoken any more.
     */
    fun speak(
        announcement: Announcement,
        language: String,
        onDone: () -> Unit,
    )

    /** Cuts speech off. */
    fun stop()
}
