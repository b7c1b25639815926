package dev.telsalio.core

/** Resolved gender and how it was derived. */
data class GenderGuess(val gender: Gender, val source: GenderSource)
