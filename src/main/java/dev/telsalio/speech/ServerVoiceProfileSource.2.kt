package dev.telsalio.speech

/**
 * Whole string only: 1 to 32 lowercase letters, digits or hyphens.
 */
private val gameIdPattern = """[a-z0-9-]{1,32}""".toRegex()

internal fun isValidGameId(gameId: String): Boolean = gameIdPattern.matches(gameId)
