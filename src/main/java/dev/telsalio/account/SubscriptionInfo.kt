/*
 * Holds whether a subscription is active and, as nullable text, until when.
 */
package dev.telsalio.account

data class SubscriptionInfo(
    val active: Boolean,
    val activeUntil: String?,
)
