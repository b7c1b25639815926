package dev.telsalio.account

/** The paid subscription, if there is one. */
data class BillingSubscription(
    val active: Boolean,
    val activeUntil: String?,
    val unlimited: Boolean,
    val tariff: TariffName? = null,
)
