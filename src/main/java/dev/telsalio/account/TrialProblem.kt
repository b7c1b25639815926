package dev.telsalio.account

/** Why starting a trial failed. */
enum class TrialProblem { Unavailable, UnavailableToday, AlreadyUsed, NoConnection, Failed }
