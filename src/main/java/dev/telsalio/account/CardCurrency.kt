package dev.telsalio.account

/** The currencies a card order may be charged in. */
enum class CardCurrency(val code: String) { Usd("USD"), Rub("RUB"), Eur("EUR") }
