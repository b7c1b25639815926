/*
 * Holds the scaled detection input size and that size padded on each side.
 */
package dev.telsalio.ocr

internal class DetectorPlan(
    val scaledWidth: Int,
    val scaledHeight: Int,
    val paddedWidth: Int,
    val paddedHeight: Int,
)
