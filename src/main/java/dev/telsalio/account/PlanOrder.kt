package dev.telsalio.account

/** A plan payment order. */
data class PlanOrder(
    val orderRef: String,
    val payUrl: String,
    val expiresAt: String,
    val status: String,
    /** The tariff this order is for, if any. */
    val tariffId: Int? = null,
)
