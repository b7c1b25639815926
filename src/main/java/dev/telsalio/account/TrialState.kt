package dev.telsalio.account

/**
 * The trial as it must be drawn.
 */
enum class TrialState { Offer, Active, Used, Unavailable, Hidden }
