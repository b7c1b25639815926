package dev.telsalio.session

/**
 * The three results of handling a frame: text changed, text unchanged, or no text.
 */
enum class FrameOutcome {
    TextChanged,

    TextUnchanged,

    NoText,
}
