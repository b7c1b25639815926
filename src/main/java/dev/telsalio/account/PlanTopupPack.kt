package dev.telsalio.account

/** A fixed hour pack, with the payment channels it is offered on. */
data class PlanTopupPack(
    val id: Int,
    val hours: Int,
    val priceUsd: String,
    val crypto: Boolean,
    val card: Boolean,
)
