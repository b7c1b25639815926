package dev.telsalio.core

/** The counters reported in the performance summary line. */
enum class PerfCounter {
    /**
     * Each counter's ordinal indexes the performance window's counter array.
     */
    Offered,

    GateRefused,

    Read,

    Skipped,

    WouldSkip,

    MissedChange,
}
