package dev.telsalio.account

/**
 * A tariff by its [id] together with the [name] the server gives it.
 */
data class TariffName(
    val id: Int,
    val name: String,
)
