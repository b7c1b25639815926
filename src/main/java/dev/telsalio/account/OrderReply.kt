/*
 * Order reply with a reference and status; the pay URL, expiry and subscription are nullable, and
 * tariff, kind and pack default to null.
 */
package dev.telsalio.account

data class OrderReply(
    val orderRef: String,
    val status: String,
    val payUrl: String?,
    val expiresAt: String?,
    val subscription: BillingSubscription?,
    val tariffId: Int? = null,
    val kind: String? = null,
    val packId: Int? = null,
)
