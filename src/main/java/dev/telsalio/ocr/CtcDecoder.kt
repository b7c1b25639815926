package dev.telsalio.ocr

import kotlin.math.abs
import kotlin.math.exp

/**
 * Greedy CTC collapse of a `[steps, classes]` score matrix.
 *
 * The separator fraction is the position, as a fraction of the steps, of the
 * first ':' or ';' met while fewer than [LABEL_SEARCH_LIMIT] characters have
 * been decoded.
 */
internal object CtcDecoder {
    private const val LABEL_SEARCH_LIMIT = 30

    fun decode(
        scores: FloatArray,
        stepCount: Int,
        classCount: Int,
        alphabet: List<String>,
    ): CtcResult {
        // Class 0 is the blank, so the alphabet must hold one entry per class, blank included.
        if (classCount != alphabet.size) {
            throw OcrFailure.AlphabetMismatch(classCount, alphabet.size)
        }
        // Decided once from the first row and then applied to every step.
        val probabilities = looksLikeProbabilities(scores, stepCount, classCount)
        var previous = -1
        var kept = 0
        var confidenceTotal = 0.0
        val characters = StringBuilder()
        var separatorFraction: Double? = null
        for (step in 0 until stepCount) {
            val row = step * classCount
            // On equal scores the lower index wins, so the blank wins ties.
            var best = 0
            var bestScore = scores[row]
            for (entry in 1 until classCount) {
                val candidate = scores[row + entry]
                if (candidate > bestScore) {
                    bestScore = candidate
                    best = entry
                }
            }
            // Only consecutive repeats collapse. The steps a, a, blank, a decode to "aa".
            if (best == previous || best == 0) {
                previous = best
                continue
            }
            val character = alphabet[best]
            // The length counts UTF-16 chars of the appended alphabet strings, not steps.
            if (separatorFraction == null && characters.length < LABEL_SEARCH_LIMIT &&
                (character == ":" || character == ";")
            ) {
                // Uses the step after the separator. Step 9 of 40 gives 0.25, and the last step
                // gives 1.0.
                separatorFraction = (step + 1).toDouble() / stepCount
            }
            characters.append(character)
            val probability = if (probabilities) bestScore.toDouble()
                else softmaxOfBest(scores, row, classCount, bestScore)
            confidenceTotal += probability
            kept++
            previous = best
        }
        // Empty text gets confidence 0.
        val confidence = if (kept == 0) 0.0 else confidenceTotal / kept
        return CtcResult(characters.toString(), confidence, separatorFraction)
    }

    /**
     * Treats the scores as probabilities when the first row lies within [0, 1]
     * and sums to about one; otherwise they are read as logits.
     */
    private fun looksLikeProbabilities(scores: FloatArray, steps: Int, classes: Int): Boolean {
        if (steps == 0) return true
        var total = 0.0
        for (index in 0 until classes) {
            val value = scores[index]
            // The slack above 1 allows for float rounding in the model's probabilities.
            if (value < 0f || value > 1.0001f) return false
            total += value
        }
        return abs(total - 1.0) < 0.01
    }

    /**
     * Subtracting the best score keeps every exponent at or below 0, which avoids overflow. Logits
     * 2, 0, 0 give 1 / (1 + 2e⁻²) ≈ 0.787.
     */
    private fun softmaxOfBest(scores: FloatArray, row: Int, classes: Int, best: Float): Double {
        var sum = 0.0
        for (entry in 0 until classes) {
            sum += exp((scores[row + entry] - best).toDouble())
        }
        return 1.0 / sum
    }
}
