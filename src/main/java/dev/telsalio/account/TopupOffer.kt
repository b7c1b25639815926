package dev.telsalio.account

/** The daily top-up right now: whether it is available, the pack, and when the daily
 *  limit resets. */
data class TopupOffer(
    val availability: TopupAvailability,
    val pack: TopupPack,
    val resetsAtMillis: Long?,
)
