package dev.telsalio.account

/**
 * limitActions sets all four fields null when nothing may be offered.
 */
data class LimitActions(
    val resetsAtMillis: Long?,
    val pack: TopupPack?,
    /** Почему пакета нет на экране — из [TopupAvailability]. */
    val topupBlock: TopupBlock?,
    /** Следующий тариф для апгрейда, см. [upgradeOffer]. */
    val upgrade: BillingOffer?,
)
