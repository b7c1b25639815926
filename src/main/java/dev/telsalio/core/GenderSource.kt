package dev.telsalio.core

/** How a speaker's gender guess was derived. */
enum class GenderSource { Dictionary, Ending, Manual, Unknown }
