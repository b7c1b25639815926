package dev.telsalio.core

/** Speaks an [Announcement] to the player. */
interface AnnouncementPlayer {
    /** Plays [announcement]; [onDone] runs once when it has finished, failed or been cancelled. */
    fun play(announcement: Announcement, onDone: () -> Unit)

    /** Cuts the current announcement off. */
    fun cancel()
}
