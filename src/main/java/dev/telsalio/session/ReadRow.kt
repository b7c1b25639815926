package dev.telsalio.session

/** One row of the preview: a speaker and the line, or a line with nobody to name. */
data class ReadRow(
    val speakerName: String?,
    val text: String,
)
