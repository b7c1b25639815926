package dev.telsalio.core

/** The rule that decided who says a row, with a note describing it where one is shown. */
enum class SpeakerRule(val note: String?) {
    /**
     * A row decided by its label shows no note.
     */
    ByLabel(null),
    ByColour("speaker by colour"),
    ByContinuation("speaker by continuation"),
    Narrator("narrator"),
}
