package dev.telsalio.core

/**
 * Gender of a speaker. [Unknown] picks the male ladder (see [LadderKind]).
 */
enum class Gender { Male, Female, Narrator, Unknown }
