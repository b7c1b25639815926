/*
 * Pairs a line id with a nullable tempo and a ramp duration in seconds.
 */
package dev.telsalio.core

data class TempoUpdate(
    val lineId: String,
    val tempo: Double?,
    val rampSeconds: Double,
)
