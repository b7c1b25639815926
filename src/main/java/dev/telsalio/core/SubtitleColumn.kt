package dev.telsalio.core

/**
 * Оценка горизонтального центра колонки субтитров по последним строкам.
 */
class SubtitleColumn(
    private val config: EngineConfig = EngineConfig.standard,
) {
    private val samples = ArrayDeque<Double>()

    val sampleCount: Int
        get() = samples.size

    /** Медиана накопленных образцов; null — образцов пока мало. */
    val centerX: Double?
        get() {
            if (samples.size < config.columnMinimumRows) return null
            val sorted = samples.sorted()
            // With an even count this takes the upper of the two middle values, without averaging.
            // Four samples use index 2.
            return sorted[samples.size / 2]
        }

    /** Добавляет образец, храня не больше `columnWindowRows` последних. */
    fun learn(centerX: Double) {
        samples.addLast(centerX)
        // The oldest samples are dropped first, so the median follows the recent rows.
        while (samples.size > config.columnWindowRows) {
            samples.removeFirst()
        }
    }

    fun reset() {
        samples.clear()
    }
}
