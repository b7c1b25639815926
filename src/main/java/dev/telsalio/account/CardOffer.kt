/*
 * Data class compared by value: tariff ids, card currencies and an auto-renew flag.
 */
package dev.telsalio.account

data class CardOffer(val tariffIds: List<Int>, val currencies: List<CardCurrency>, val hasAutoRenew: Boolean)
