package dev.telsalio.account

/**
 * Whether the daily top-up can be offered right now.
 */
enum class TopupAvailability { Available, LimitReached, TooLate }
