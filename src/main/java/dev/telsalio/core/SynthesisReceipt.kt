/*
 * Wraps a single integer sample count as an immutable value with data-class equality.
 */
package dev.telsalio.core

data class SynthesisReceipt(
    val sampleCount: Int,
)
