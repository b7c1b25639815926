package dev.telsalio.core

/**
 * Matching logic over a parsed profile. Returns the voice that should speak
 * [name], or null when the decision must fall to the anonymous pool:
 * the character whose canonical name or alias is closest to [name] by
 * [NameMatcher] distance wins only if that best distance is unique, so that
 * two distinct characters are never merged.
 */
data class GameVoiceProfile(
    val gameId: String,
    val version: String,
    val narrator: ProfileVoice?,
    val characters: List<ProfileCharacter>,
) {
    /** The matched voice, or null when no character matches unambiguously. */
    fun match(name: String, config: EngineConfig = EngineConfig.standard): ProfileVoice? {
        var bestDistance = Int.MAX_VALUE
        var best: ProfileCharacter? = null
        var unique = true
        for (c in characters) {
            val candidates = listOf(c.name) + c.aliases
            // A null distance means no candidate matches, so that character is skipped; its
            // closest name or alias counts.
            val distance = candidates.mapNotNull { NameMatcher.distance(name, it, config) }.minOrNull()
                ?: continue
            when {
                distance < bestDistance -> {
                    bestDistance = distance
                    best = c
                    // A strictly closer character clears any earlier tie, which only mattered at a
                    // worse distance.
                    unique = true
                }
                // A tie at the best distance voids the match unless a closer character appears
                // later.
                distance == bestDistance -> unique = false
            }
        }
        return if (best != null && unique) best.voice else null
    }
}
