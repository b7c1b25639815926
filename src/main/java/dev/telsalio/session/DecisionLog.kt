package dev.telsalio.session

import dev.telsalio.core.LogEntry

/** Sink for decision log entries. */
fun interface DecisionLog {
    fun record(entry: LogEntry)

    /**
     * none gives callers a non-null default log when nothing should be kept.
     */
    companion object {
        /** A log that discards every entry. */
        val none: DecisionLog = DecisionLog { }
    }
}
