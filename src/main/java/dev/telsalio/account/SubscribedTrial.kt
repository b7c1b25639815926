package dev.telsalio.account

/** A running trial: the minutes left and, when known, the moment it ends as epoch millis.
 *  A null [expiresAtMillis] means no end time is known. */
data class SubscribedTrial(val remainingMinutes: Int, val expiresAtMillis: Long?)
