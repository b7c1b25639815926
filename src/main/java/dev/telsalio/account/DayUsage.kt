/*
 * Value holding the remaining and maximum counts for requests and characters.
 */
package dev.telsalio.account

data class DayUsage(
    val requestsLeft: Int, val charactersLeft: Int,
    val requestsLimit: Int, val charactersLimit: Int,
)
