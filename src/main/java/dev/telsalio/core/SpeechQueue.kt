package dev.telsalio.core

/**
 * Очередь ожидающих реплик с общим лимитом.
 *
 * «Следующая» реплика определяется временем первого появления, смещением от центра
 * и вертикальным положением.
 */
class SpeechQueue(
    private val config: EngineConfig = EngineConfig.standard,
) {
    private val lines = ArrayList<QueuedLine>()

    val waiting: List<QueuedLine>
        get() = lines.sortedWith(
            compareBy<QueuedLine> { it.firstSeenTime }
                .thenBy { it.centerOffset }
                .thenBy { it.centerY },
        )

    fun enqueue(line: QueuedLine, protectedIds: Set<String> = emptySet()): List<QueuedLine> {
        lines.add(line)
        val discarded = mutableListOf<QueuedLine>()

        // При переполнении сначала вытесняются фоновые реплики, затем самые ранние незащищённые.
        while (lines.size > config.maximumWaiting) {
            // Protected lines are never evicted. If every waiting line is protected, the new line
            // itself is dropped and returned as discarded, even if it is protected too.
            val candidates = lines.filter { it.id !in protectedIds }
            val selected = candidates.firstOrNull { it.role == SpeakerRole.Background }
                ?: candidates.firstOrNull()
                ?: line
            lines.remove(selected)
            discarded += selected
        }
        return discarded
    }

    fun replace(line: QueuedLine): Boolean {
        // The replacement keeps its list slot. Order comes from `waiting`, so a changed
        // firstSeenTime still moves it. An unknown id changes nothing.
        val index = lines.indexOfFirst { it.id == line.id }
        if (index < 0) return false
        lines[index] = line
        return true
    }

    /**
     * Извлекает строку для синтеза. Возвращает null, если достигнут лимит активных голосов,
     * если кто-то уже говорит, а запаздывание ниже порога наложения, или если следующий
     * говорящий уже активен.
     */
    fun takeNext(activeSpeakerIds: List<String?>, lagSeconds: Double): QueuedLine? {
        if (activeSpeakerIds.size >= config.maximumVoices) return null
        if (activeSpeakerIds.isNotEmpty() && lagSeconds < config.overlapLagSeconds) return null

        val next = waiting.firstOrNull() ?: return null
        // The queue stays in order: if the first speaker is still talking, later lines from other
        // speakers wait too.
        if (next.speakerId in activeSpeakerIds) return null
        lines.remove(next)
        return next
    }

    fun clear(): List<QueuedLine> {
        // The copy is taken before clearing, so callers still get the dropped lines.
        val result = lines.toList()
        lines.clear()
        return result
    }
}
