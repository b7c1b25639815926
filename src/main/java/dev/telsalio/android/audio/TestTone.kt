package dev.telsalio.android.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import dev.telsalio.android.di.ToneRoute
import dev.telsalio.core.AudioChunk
import dev.telsalio.core.AudioSink
import dev.telsalio.core.AudioSinkException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin

/**
 * A test tone, played through one of two paths.
 *
 * The tone is a fixed function rather than engine output, so it tells whether
 * the path itself is working. Routes, rather than one button that picks for
 * you, so that it can be said where the sound died: "through the sink" or
 * "through a plain track".
 */
class TestTone(
    private val sink: AudioSink,
    private val scope: CoroutineScope,
    private val trace: (String) -> Unit,
) {

    fun play(route: ToneRoute, durationMilliseconds: Int) {
        // Clamped to 50..10,000 ms before turning into seconds: 3,000 ms gives 3.0 s, and 20 ms
        // becomes 0.05 s.
        val seconds = durationMilliseconds.coerceIn(MIN_MILLISECONDS, MAX_MILLISECONDS) /
            MILLISECONDS_PER_SECOND
        when (route) {
            ToneRoute.Sink -> playThroughSink(seconds)
            // The plain path sleeps for the tone's whole length, so it runs in the scope rather
            // than on the caller's thread.
            ToneRoute.Plain -> scope.launch { playPlain(seconds) }
        }
    }

    private fun playThroughSink(seconds: Double) {
        try {
            sink.start()
        } catch (failure: AudioSinkException) {
            trace("Test tone: the sink could not start: ${failure.message}")
            // If the sink cannot start, nothing is queued.
            return
        }
        sink.begin(utteranceId = LINE_ID, pitchSemitones = 0.0, rate = 1.0, gain = 1.0)
        sink.enqueue(
            chunk = AudioChunk(samples = tone(seconds), sampleRate = SAMPLE_RATE),
            utteranceId = LINE_ID,
        )
        sink.finish(utteranceId = LINE_ID) { trace("Test tone: the sink says the tone was played") }
        trace("Test tone: $seconds s of ${FREQUENCY} Hz sent to the sink")
    }

    private fun playPlain(seconds: Double) {
        val samples = tone(seconds)
        val floats = samples.size
        // Static mode holds the whole tone in one buffer: 1 s is 24,000 floats, which is 96,000
        // bytes.
        val bytes = floats * BYTES_PER_FLOAT
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(bytes)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        try {
            val written = track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
            track.play()
            trace("Test tone: plain track wrote $written samples, state ${track.playState}")
            // Static mode plays from memory, so the track is kept until the
            // tone and a short tail have played.
            Thread.sleep((seconds * MILLISECONDS_PER_SECOND).toLong() + TAIL_MILLISECONDS)
        } finally {
            // Released in finally, so the track is freed even when the write or the sleep throws.
            track.release()
        }
    }

    /** A sine with a short fade at both ends, so it starts and stops without a click. */
    private fun tone(seconds: Double): FloatArray {
        // 0.05 s at 24,000 Hz gives 1,200 samples.
        val count = (seconds * SAMPLE_RATE).toInt()
        val samples = FloatArray(count)
        for (index in samples.indices) {
            // Distance to the nearer end. The fade runs over SAMPLE_RATE / FADE_DIVISOR = 240
            // samples (10 ms), rising from 0 at the first and last sample.
            val edge = minOf(index, count - 1 - index)
            val fade = if (edge < SAMPLE_RATE / FADE_DIVISOR) {
                edge.toFloat() / (SAMPLE_RATE / FADE_DIVISOR)
            } else {
                1f
            }
            val phase = 2.0 * PI * FREQUENCY * index / SAMPLE_RATE
            samples[index] = (fade * AMPLITUDE * sin(phase)).toFloat()
        }
        return samples
    }

    private companion object {
        const val SAMPLE_RATE = 24_000
        const val FREQUENCY = 440
        const val AMPLITUDE = 0.5
        const val MIN_MILLISECONDS = 50
        const val MAX_MILLISECONDS = 10_000
        const val MILLISECONDS_PER_SECOND = 1_000.0
        const val BYTES_PER_FLOAT = 4
        const val TAIL_MILLISECONDS = 300L
        const val LINE_ID = "test-tone"
        const val FADE_DIVISOR = 100 // a hundredth of a second, at each end
    }
}
