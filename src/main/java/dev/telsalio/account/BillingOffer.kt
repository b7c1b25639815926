/*
 * Holds one billing offer; tariffId, name and monthlyHours may be null, and uncapped defaults to
 * false.
 */
package dev.telsalio.account

data class BillingOffer(
    val tariffId: Int?,
    val name: String?,
    val priceUsd: String,
    val periodDays: Int,
    val monthlyHours: Int?,
    val isCurrent: Boolean,
    val assets: List<String>,
    val uncapped: Boolean = false,
)
