/*
 * One calibration line offered for picking, with its text, thumbnail, cue guess and selection.
 */
package dev.telsalio.session

data class CalibrationRow(
    val lineId: Int,
    val text: String,
    val thumbnail: LineThumbnail,
    val looksLikeCue: Boolean,
    val isSelected: Boolean,
)
