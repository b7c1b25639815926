package dev.telsalio.account

/** A tariff the client knows by id. */
data class AccountTariff(
    val id: Int,
    val name: String,
    val monthlyHours: Int,
    val uncapped: Boolean = false,
)
