package dev.telsalio.android.ui.components

/** Rail tile icon variant. */
enum class RailIcon {
    /**
     * Declaration order sets ordinal and values() order; reordering changes both.
     */
    Blue,
    Ink,
    Neutral,
}
