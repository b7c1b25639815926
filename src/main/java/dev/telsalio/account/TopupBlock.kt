package dev.telsalio.account

/**
 * Why the daily top-up is not on offer.
 */
enum class TopupBlock { LimitReached, TooLate }
