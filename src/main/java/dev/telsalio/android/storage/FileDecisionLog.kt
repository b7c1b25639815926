/*
 * Turns each LogEntry into one tab-separated row and writes the rows from a coroutine launched in
 * the constructor, so rows are written only while that scope stays active. An IOException is
 * reported through log, and that row is dropped.
 */
package dev.telsalio.android.storage

import dev.telsalio.core.LogDecision
import dev.telsalio.core.LogEntry
import dev.telsalio.session.DecisionLog
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Appends the decision log to one file, rotating it to a `.1` copy once it
 * reaches [maximumBytes].
 *
 * Rows go out from [record] in order through an unlimited channel drained by
 * a single writer: the caller never blocks on the disk and two appends cannot
 * interleave.
 */
class FileDecisionLog(
    private val file: File,
    scope: CoroutineScope,
    private val maximumBytes: Long = DEFAULT_MAXIMUM_BYTES,
    private val wallClockMilliseconds: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) : DecisionLog {
    // Unlimited capacity lets trySend in record succeed without suspending, so memory rather than
    // the caller absorbs a slow disk.
    private val pending = Channel<String>(Channel.UNLIMITED)
    private val timeFormat = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
        .withZone(ZoneId.systemDefault())

    init {
        scope.launch {
            for (line in pending) {
                append(line)
            }
        }
    }

    override fun record(entry: LogEntry) {
        pending.trySend(format(entry))
    }

    private fun format(entry: LogEntry): String {
        // The time is read when record is called, on the caller's thread, not when the row reaches
        // the file.
        val timestamp = timeFormat.format(Instant.ofEpochMilli(wallClockMilliseconds()))
        val decision = when (val outcome = entry.decision) {
            LogDecision.Spoken -> "spoken"
            else -> "skipped:${outcome.name}"
        }
        // Column order is timestamp, decision, engine, rounded synthesis time, speaker, raw text,
        // text and note. "-" marks a missing engine or latency, and a 12.6 ms synthesis is written
        // as "13".
        val fields = listOf(
            timestamp,
            decision,
            entry.engine?.name ?: "-",
            entry.latency?.synthesisMilliseconds?.let { Math.round(it).toString() } ?: "-",
            entry.speakerName ?: "narrator",
            entry.rawText,
            entry.text,
            entry.note ?: "",
        )
        return fields.joinToString("\t", transform = ::oneLine) + "\n"
    }

    // Replaces each control character, including tab and newline, with a space, so a field cannot
    // split the row or shift its columns.
    private fun oneLine(field: String): String = buildString(field.length) {
        for (character in field) {
            append(if (character.isISOControl()) ' ' else character)
        }
    }

    private fun append(line: String) {
        try {
            rotateIfNeeded()
            file.appendText(line)
        } catch (error: IOException) {
            log("The decision log could not be written: ${error.javaClass.simpleName}")
        }
    }

    private fun rotateIfNeeded() {
        // The size is checked before appending, so the file can exceed maximumBytes by one row.
        // With a 100-byte limit, a 90-byte file and a 20-byte row, the file grows to 110, and the
        // next row rotates it first.
        if (!file.exists() || file.length() < maximumBytes) return
        val old = File(file.parentFile, file.name + OLD_SUFFIX)
        // Either IOException reaches the catch in append, so the pending row is dropped and the
        // current file is left in place.
        if (old.exists() && !old.delete()) {
            throw IOException("The old log could not be removed")
        }
        if (!file.renameTo(old)) {
            throw IOException("The log could not be rotated")
        }
    }

    private companion object {
        const val DEFAULT_MAXIMUM_BYTES = 1_048_576L
        const val OLD_SUFFIX = ".1"
    }
}
