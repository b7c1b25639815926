package dev.telsalio.core

/** The timed stages reported in the performance summary line. */
enum class PerfStage {
    /**
     * Each stage's ordinal indexes the performance window's sample lists.
     */
    Signature,

    Convert,

    Detect,

    RecognizeLine,

    Engine,

    Frame,
}
