package dev.telsalio.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds incoming audio until the track first rises above the trim threshold, drops the
 * silence before it (keeping a short pre-roll), and then passes every later chunk through
 * unchanged. If nothing rises above the threshold within trimGiveUpSeconds, the buffered
 * audio is released whole and the stage passes everything from then on.
 */
class LeadingSilenceTrimmer(
    private val config: EngineConfig = EngineConfig.standard,
) {
    /** Milliseconds of silence removed so far, for the report. */
    var removedMilliseconds: Double = 0.0
        private set

    private var isPassing = false
    private var buffered = FloatArray(0)
    private var bufferedCount = 0
    private var sampleRate = 0

    /** Feed one chunk. Returns the audio to pass on, or null while still waiting for audible sound. */
    fun process(chunk: AudioChunk): AudioChunk? {
        // An empty chunk yields null even after passing has begun, so callers never receive empty
        // audio.
        if (chunk.samples.isEmpty()) return null
        if (isPassing) return chunk
        sampleRate = chunk.sampleRate
        val previousBuffered = bufferedCount
        append(chunk.samples)
        val giveUpAt = Math.round(config.trimGiveUpSeconds * sampleRate).toInt()
        // The scan stops at the give-up point, so sound beyond it cannot start a trim. For
        // example, 2 s at 48000 Hz is 96000 samples.
        val scanEnd = min(bufferedCount, giveUpAt)
        var firstAudible = -1
        val threshold = config.trimThreshold.toFloat()
        // Samples before previousBuffered were already scanned by earlier calls.
        for (index in previousBuffered until scanEnd) {
            if (abs(buffered[index]) > threshold) {
                firstAudible = index
                break
            }
        }
        if (firstAudible >= 0) {
            val preRoll = Math.round(config.trimPreRollSeconds * sampleRate).toInt()
            // The pre-roll is clamped at the start of the buffer. For example, with first sound at
            // sample 4800 and a 0.05 s pre-roll at 48000 Hz, the start is 2400 and 50 ms are
            // removed.
            val start = max(0, firstAudible - preRoll)
            removedMilliseconds = start.toDouble() / sampleRate * MILLISECONDS_PER_SECOND
            return release(start)
        }
        if (bufferedCount >= giveUpAt) return release(0) // nothing audible before the give-up point: release it all
        return null
    }

    /** Flush what remains at end of stream. */
    fun finish(): AudioChunk? {
        if (isPassing || bufferedCount == 0) return null
        return release(0) // end reached without audio clearing the threshold: emit it whole
    }

    private fun append(samples: FloatArray) {
        if (bufferedCount + samples.size > buffered.size) {
            // Doubling the capacity keeps repeated appends linear in the total samples buffered.
            buffered = buffered.copyOf(max(buffered.size * 2, bufferedCount + samples.size))
        }
        samples.copyInto(buffered, bufferedCount)
        bufferedCount += samples.size
    }

    private fun release(startIndex: Int): AudioChunk {
        isPassing = true
        val out = buffered.copyOfRange(startIndex, bufferedCount)
        buffered = FloatArray(0) // the buffer is no longer needed once passing
        bufferedCount = 0
        return AudioChunk(out, sampleRate)
    }

    private companion object {
        const val MILLISECONDS_PER_SECOND = 1_000.0
    }
}
