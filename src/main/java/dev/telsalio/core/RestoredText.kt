package dev.telsalio.core

/** Restored text plus whether anything changed. */
data class RestoredText(
    val text: String,
    /** false means the output is the input. */
    val didChange: Boolean,
)
