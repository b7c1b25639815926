/*
 * One displayed cue: its text, with optional speaker and voice names.
 */
package dev.telsalio.session

data class CueView(
    val speakerName: String?,
    val text: String,
    val voiceName: String?,
)
