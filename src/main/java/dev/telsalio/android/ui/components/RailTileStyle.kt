package dev.telsalio.android.ui.components

/**
 * Rail tile emphasis.
 */
enum class RailTileStyle {
    /**
     * Two levels only; a when expression over this enum must cover both.
     */
    Primary,
    Secondary,
}
