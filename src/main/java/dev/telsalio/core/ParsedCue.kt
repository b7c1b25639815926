package dev.telsalio.core

/** One parsed cue: an optional speaker and the dialogue text. */
data class ParsedCue(val speaker: String?, val text: String)
