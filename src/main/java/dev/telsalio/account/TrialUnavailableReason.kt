package dev.telsalio.account

/**
 * Why the trial is not available.
 */
enum class TrialUnavailableReason { DailyBudget, Off, Fuse }
