/*
 * Pending order with a reference, a payment URL, an expiry in milliseconds and an optional tariff
 * id.
 */
package dev.telsalio.account

data class OpenOrder(
    val orderRef: String,
    val payUrl: String,
    val expiresAtMillis: Long,
    val tariffId: Int? = null,
)
