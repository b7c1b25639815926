/*
 * Pairs used counts with their limits for requests and characters, all as Long values.
 */
package dev.telsalio.account

data class UsageInfo(
    val requestsUsed: Long,
    val requestsLimit: Long,
    val charactersUsed: Long,
    val charactersLimit: Long,
)
