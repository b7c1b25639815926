/*
 * Holds an optional colour for a line's label and for its text.
 */
package dev.telsalio.core

data class LineColors(
    val label: TextColor?,
    val text: TextColor?,
)
