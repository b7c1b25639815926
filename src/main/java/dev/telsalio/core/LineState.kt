package dev.telsalio.core

/** Where a line of subtitle text is in its life. */
enum class LineState {
    /**
     * The line is waiting and has not started speaking.
     */
    Queued,
    Speaking,
}
