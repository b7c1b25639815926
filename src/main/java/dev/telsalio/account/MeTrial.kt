/*
 * Trial state: an active flag, plus an optional expiry string and remaining minutes.
 */
package dev.telsalio.account

data class MeTrial(val active: Boolean, val expiresAt: String?, val remainingMinutes: Int?)
