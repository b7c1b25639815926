/*
 * Callback contract for reporting current and waiting lines, the end of a session, speech start
 * and failure, character profiles and log entries; only the pace and hint callbacks have bodies,
 * so implementers must override the rest.
 */
package dev.telsalio.session

import dev.telsalio.core.CurrentLine
import dev.telsalio.core.GameProfile
import dev.telsalio.core.LogEntry
import dev.telsalio.core.ReadingHint
import dev.telsalio.core.SpeechFailure

interface DubSessionListener {
    fun onLines(active: List<CurrentLine>, waiting: List<CurrentLine>)

    fun onEnded(reason: SessionEnd)

    fun onSpeechStarted(isFromCache: Boolean)

    fun onSpeechFailed(failure: SpeechFailure)

    fun onCharacters(profile: GameProfile)

    fun onLog(entry: LogEntry)

    /** По умолчанию ничего не делает. */
    fun onVoicePaces(secondsPerCharacter: Map<String, Double>) {}

    /** По умолчанию ничего не делает. */
    fun onHints(hints: List<ReadingHint>) {}
}
