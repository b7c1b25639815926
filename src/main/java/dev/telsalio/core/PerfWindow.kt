package dev.telsalio.core

import java.util.Locale

/**
 * The rolling performance summary. Samples are gathered until [summarySeconds] have passed,
 * reported as one line and then cleared, so the report describes the recent window instead of
 * the whole session. The window is stamped from the caller's clock.
 */
class PerfWindow(private val summarySeconds: Double = 10.0) {
    /**
     * Null until the first closeFrame, which only starts the clock.
     */
    private var openedSeconds: Double? = null
    /**
     * One sample list per stage, indexed by the stage's ordinal.
     */
    private val samples: List<ArrayList<Double>> = PerfStage.entries.map { ArrayList() }
    private val counters: IntArray = IntArray(PerfCounter.entries.size)
    private val sameScores: ArrayList<Double> = ArrayList()
    private val changedScores: ArrayList<Double> = ArrayList()

    fun record(stage: PerfStage, milliseconds: Double) {
        samples[stage.ordinal].add(milliseconds)
    }

    fun count(counter: PerfCounter) {
        counters[counter.ordinal]++
    }

    /** Records a score, filed by whether the text changed. */
    fun recordScore(score: Double, didTextChange: Boolean) {
        if (didTextChange) {
            changedScores.add(score)
        } else {
            sameScores.add(score)
        }
    }

    /**
     * Opens the window on the first frame and closes it once [summarySeconds] have passed,
     * returning the summary line for the closed window. The first call returns null and only
     * starts the clock; a closed window is summarised from the samples it gathered and then
     * reset before the line is returned.
     */
    fun closeFrame(nowSeconds: Double): String? {
        val opened = openedSeconds
        if (opened == null) {
            openedSeconds = nowSeconds
            return null
        }
        val elapsed = nowSeconds - opened
        // Until the window is long enough, samples and counters keep accumulating.
        if (elapsed < summarySeconds) return null
        val line = summary(elapsed)
        // The summary is built before clearing, so it reports the closed window's samples.
        clear()
        // The next window opens at this close time, so no interval falls between windows.
        openedSeconds = nowSeconds
        return line
    }

    /**
     * The counters and per-stage average/p90 timings one window gathered, on one line.
     * Nothing is reset here; only closing the window clears.
     */
    private fun summary(elapsedSeconds: Double): String {
        val reads = counters[PerfCounter.Read.ordinal]
        val parts =
            StringBuilder("perf ${format(elapsedSeconds)}s").apply {
                append(" offered=${counters[PerfCounter.Offered.ordinal]}")
                append(" refused=${counters[PerfCounter.GateRefused.ordinal]}")
                append(" read=$reads")
                append(" skipped=${counters[PerfCounter.Skipped.ordinal]}")
                append(" wouldSkip=${counters[PerfCounter.WouldSkip.ordinal]}")
                append(" missed=${counters[PerfCounter.MissedChange.ordinal]}")
                // Reads per second of the window: 120 reads over 10.0s gives 12.0.
                append(" fps=${format(reads / elapsedSeconds)}")
                // Signature is left out when it has no samples; other stages print "-" instead.
                if (samples[PerfStage.Signature.ordinal].isNotEmpty()) {
                    append(" | signature ${averageAndP90(PerfStage.Signature)}")
                }
                append(" | convert avg/p90 ${averageAndP90(PerfStage.Convert)}")
                append(" | detect ${averageAndP90(PerfStage.Detect)}")
                // Line recognitions per read, beside the per-line timing.
                val recogniseSamples = samples[PerfStage.RecognizeLine.ordinal]
                append(" | line ${averageAndP90(PerfStage.RecognizeLine)}")
                // Line recognitions per read: 30 line samples over 10 reads gives x3.0. This is
                // skipped with no reads, so it never divides by zero.
                if (reads > 0) append(" x${format(recogniseSamples.size / reads.toDouble())}")
                append(" | engine ${averageAndP90(PerfStage.Engine)}")
                append(" | frame ${averageAndP90(PerfStage.Frame)}")
            }
        // The p90 of unchanged scores against the p10 of changed ones.
        if (sameScores.isNotEmpty() || changedScores.isNotEmpty()) {
            val sameP90 =
                sameScores
                    .sorted()
                    .let { if (it.isEmpty()) "-" else format(it[rankIndex(it.size, NINTH_TENTH)]) }
            val changedP10 =
                changedScores
                    .sorted()
                    .let { if (it.isEmpty()) "-" else format(it[rankIndex(it.size, ONE_TENTH)]) }
            parts.append(" | score same p90 $sameP90 changed p10 $changedP10")
        }
        return parts.toString()
    }

    private fun averageAndP90(stage: PerfStage): String {
        val values = samples[stage.ordinal]
        if (values.isEmpty()) return "-"
        val ordered = values.sorted()
        // The average uses the unsorted list; ordering does not change it.
        return "${format(values.average())}/${format(ordered[rankIndex(ordered.size, NINTH_TENTH)])}"
    }

    /**
     * Nearest rank, rounded up: size 20 and tenths 9 give (180+9)/10-1 = 17. Size 5 gives 4, the
     * last element. Size must be at least 1, so callers check for empty first.
     */
    private fun rankIndex(size: Int, tenths: Int): Int = (tenths * size + TENTHS_ROUNDING) / TENTHS - 1

    private fun clear() {
        samples.forEach { it.clear() }
        counters.fill(0)
        sameScores.clear()
        changedScores.clear()
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the default locale is.
     */
    private fun format(value: Double): String = String.format(Locale.ROOT, "%.1f", value)

    private companion object {
        const val TENTHS = 10

        /** Adding before the divide rounds the rank up. */
        const val TENTHS_ROUNDING = TENTHS - 1

        const val NINTH_TENTH = 9
        const val ONE_TENTH = 1
    }
}
