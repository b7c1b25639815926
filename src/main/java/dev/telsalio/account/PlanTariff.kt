package dev.telsalio.account

/** One plan tier. */
data class PlanTariff(
    val id: Int,
    val name: String,
    val priceUsd: String,
    val periodDays: Int,
    val monthlyHours: Int,
    val isCurrent: Boolean,
    /** No playtime cap. Defaults to false when absent. */
    val uncapped: Boolean = false,
)
