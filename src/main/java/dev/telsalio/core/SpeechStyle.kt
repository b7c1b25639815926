package dev.telsalio.core

/**
 * Составление полного стилистического указания.
 *
 * Пустые или слишком длинные части отбрасываются; если соединение общего стиля и стиля
 * реплики превышает лимит, остаётся только общий стиль.
 */
object SpeechStyle {
    const val MAXIMUM_UNITS: Int = 200

    fun combine(baseStyle: String?, lineStyle: String?): String? {
        // Overlong parts are dropped whole, not cut short.
        val base = baseStyle.takeIf { !it.isNullOrBlank() && it.length <= MAXIMUM_UNITS }
        val line = lineStyle.takeIf { !it.isNullOrBlank() && it.length <= MAXIMUM_UNITS }
        if (base == null) return line

        line?.let {
            val combined = "$base, $it"
            if (combined.length <= MAXIMUM_UNITS) return combined
        }
        return base
    }
}
