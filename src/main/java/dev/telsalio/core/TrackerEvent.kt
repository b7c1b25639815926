package dev.telsalio.core

/** Events of a tracking run. */
sealed interface TrackerEvent {
    /**
     * Sealed, so a `when` over these events is exhaustive.
     */
    data class FirstSeen(val observation: CueObservation) : TrackerEvent
    data class Confirmed(val observation: CueObservation) : TrackerEvent
}
