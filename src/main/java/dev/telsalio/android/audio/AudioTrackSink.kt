/*
 * Plays synthesized speech lines through a fixed set of AudioTrack voices, each lent by a
 * VoicePool to one utterance at a time. After start, a line normally goes through begin, then
 * enqueue calls, optional gain or tempo changes, and finally finish or cancel; calls for an
 * utterance that holds no voice do nothing. Writes and finishes pass through each voice's
 * unlimited channel to that voice's own worker coroutine, which writes without blocking, pads with
 * silence, polls the playback head until the audio has drained and then hands over the finish
 * callback. One lock guards the shared state, and a per-voice generation number marks queued work
 * of a replaced or retired owner as stale.
 */
package dev.telsalio.android.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.PlaybackParams
import dev.telsalio.core.AudioChunk
import dev.telsalio.core.AudioSink
import dev.telsalio.core.AudioSinkException
import dev.telsalio.core.EngineConfig
import dev.telsalio.core.VoicePool
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * The audio output on Android: a fixed set of [AudioTrack] voices, one per
 * simultaneous line, each at 24 kHz, 32 bit float, mono.
 *
 * Each voice streams in transfer mode with non-blocking writes, served by
 * its own worker coroutine that reads the voice's operations from an
 * in-order channel. Interrupting a line flushes the voice's audio
 * (`AudioTrack.pause`, `flush`, `play`) and retires the voice: its
 * generation is raised, so writes and finishes queued for the previous
 * owner are recognised as stale and skipped. A tempo ramp changes the
 * track's speed directly, without waiting behind buffered audio.
 */
public class AudioTrackSink(
    private val scope: CoroutineScope,
    private val config: EngineConfig = EngineConfig.standard,
    private val log: (String) -> Unit = { _ -> },
    private val trace: (String) -> Unit = { _ -> },
) : AudioSink {
    // Guards the pool, the voice list, the global rate, the master volume and the Voice fields
    // that callers and workers share; the track calls that flush, write or set volume and speed
    // are made after the lock is released.
    private val lock = Any()
    // Maps each utterance id to a voice index, which selects the voice from voices.
    private val pool = VoicePool(config.maximumVoices)
    // Stays null until start succeeds, so line calls return early before then; setVolume and
    // setRate still record their values for later use.
    private var voices: List<Voice>? = null
    private var globalRate: Double = NORMAL_SPEED
    // Always within 0 to 1, because setVolume clamps it before it is multiplied by each voice's
    // gain.
    private var masterVolume: Double = 1.0

    override fun start() {
        synchronized(lock) {
            // A second start is ignored while the voices exist.
            if (voices != null) return
            val created = mutableListOf<Voice>()
            // Each call receives the tracks made so far, so a failure releases them and voices
            // stays null, which lets start be called again.
            repeat(config.maximumVoices) { created += Voice(createTrack(created)) }
            voices = created
            created.forEachIndexed { index, voice ->
                val frames = voice.track.bufferSizeInFrames
                val actualRate = voice.track.sampleRate
                val deviceType = voice.track.routedDevice?.type
                trace("Sink voice $index opened: buffer $frames frames, sample rate $actualRate, device $deviceType")
            }
            // There is one worker per voice on the IO dispatcher; it consumes that voice's channel
            // for as long as the scope lets it run.
            for (voice in created) scope.launch(Dispatchers.IO) { runWorker(voice) }
        }
    }

    // The buffer is the larger of twice the minimum size and half a second of floats: 24000 × 0.5
    // = 12000 frames × 4 bytes = 48000 bytes. Any failure releases the earlier tracks and is
    // rethrown as AudioSinkException.
    private fun createTrack(madeSoFar: List<Voice>): AudioTrack {
        return try {
            val minBytes = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
            )
            // getMinBufferSize returns a negative error code when the device rejects this rate,
            // channel mask or encoding.
            if (minBytes <= 0) throw AudioSinkException("The 24 kHz float output is not supported")
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(max(minBytes * 2, (SAMPLE_RATE * BUFFER_SECONDS).toInt() * BYTES_PER_FLOAT))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // The builder can return a track that is not initialized. It is released here, and the
            // AudioSinkException catch below then releases the earlier tracks.
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                track.release()
                throw AudioSinkException("The audio track could not be opened")
            }
            // The track plays from the start, so later writes are heard without a separate play
            // call.
            track.play()
            track
        } catch (error: UnsupportedOperationException) {
            // A track that failed inside build is not in madeSoFar, so only the earlier tracks are
            // released here.
            for (voice in madeSoFar) voice.track.release()
            throw AudioSinkException("The audio track is not supported", error)
        } catch (error: IllegalArgumentException) {
            for (voice in madeSoFar) voice.track.release()
            throw AudioSinkException("The audio track settings were refused", error)
        } catch (error: AudioSinkException) {
            for (voice in madeSoFar) voice.track.release()
            throw error
        }
    }

    // When the pool evicts another line to make room, the evicted line's stored finish callback is
    // run after the voice is reset, so that caller still learns its line has ended.
    override fun begin(utteranceId: String, pitchSemitones: Double, rate: Double, gain: Double) {
        val voice: Voice
        val finishedPrevious: (() -> Unit)?
        synchronized(lock) {
            val tracks = voices ?: return
            val placement = pool.acquire(utteranceId)
            voice = tracks[placement.index]
            // The old callback is passed on only when the pool reports an eviction; otherwise it
            // is dropped with the reset.
            finishedPrevious = if (placement.evicted != null) voice.pendingFinish else null
            voice.pendingFinish = null
            // Raising the generation makes every Write and Finish still queued for the earlier
            // owner stale, so the worker skips them.
            voice.generation++
            voice.utteranceId = utteranceId
            voice.rampJob?.cancel()
            voice.lineRate = rate
            // A new line starts without tempo, which counts as 1.0 in applyParams.
            voice.tempo = null
            voice.gain = gain
        }
        // Any buffered audio of the voice's previous owner leaves with the
        // acquisition: this utterance's floats must not follow that line.
        flush(voice)
        applyVolume(voice)
        applyParams(voice)
        trace("Sink begin line ${shortId(utteranceId)}: gain $gain, rate $rate")
        // The evicted line's finish callback runs outside the pool lock.
        finishedPrevious?.invoke()
    }

    override fun setGain(utteranceId: String, gain: Double) {
        val voice = voiceOf(utteranceId) ?: return
        synchronized(lock) { voice.gain = gain }
        applyVolume(voice)
    }

    override fun enqueue(chunk: AudioChunk, utteranceId: String) {
        // The tracks run only at 24000 Hz, so chunks at any other rate, and empty chunks, are
        // dropped without notice.
        if (chunk.sampleRate != SAMPLE_RATE || chunk.samples.isEmpty()) return
        synchronized(lock) {
            val voice = voiceOf(utteranceId) ?: return
            // The send happens under the lock, so the tag is the generation of the owner at that
            // moment. A later begin or cancel turns the write stale.
            voice.operations.trySend(Operation.Write(voice.generation, chunk))
        }
    }

    override fun finish(utteranceId: String, whenDrained: () -> Unit) {
        synchronized(lock) {
            val voice = voiceOf(utteranceId) ?: return
            // Only awaitDrain calls this callback, and only if the generation still matches;
            // cancel, stop and begin clear it first.
            voice.pendingFinish = whenDrained
            voice.operations.trySend(Operation.Finish(voice.generation))
        }
    }

    // The pool slot is freed and the voice retired, but no finish callback runs for a cancelled
    // line.
    override fun cancel(utteranceId: String) {
        val voice: Voice
        synchronized(lock) {
            voice = voiceOf(utteranceId) ?: return
            pool.release(utteranceId)
            retire(voice)
        }
        flush(voice)
    }

    override fun stop() {
        val tracks: List<Voice>
        synchronized(lock) {
            tracks = voices ?: return
            // Every line is dropped at once: the pool is emptied, each voice is retired and no
            // finish callbacks run.
            pool.releaseAll()
            for (voice in tracks) retire(voice)
        }
        for (voice in tracks) flush(voice)
    }

    override fun setVolume(volume: Double) {
        val tracks: List<Voice>
        synchronized(lock) {
            masterVolume = volume.coerceIn(0.0, 1.0)
            tracks = voices ?: return
        }
        for (voice in tracks) applyVolume(voice)
    }

    override fun setRate(rate: Double) {
        val tracks: List<Voice>
        synchronized(lock) {
            globalRate = rate
            tracks = voices ?: return
        }
        for (voice in tracks) applyParams(voice)
    }

    // A ramp moves from the current tempo, or 1.0 when none is set, toward the target. For
    // example, 1.0 to 1.5 over 0.5 s gives 10 steps of 0.05 s: 1.05, 1.10 and so on up to 1.5.
    override fun setTempo(utteranceId: String, tempo: Double?, rampSeconds: Double) {
        val voice: Voice
        synchronized(lock) {
            voice = voiceOf(utteranceId) ?: return
            voice.rampJob?.cancel()
            val from = voice.tempo ?: NORMAL_SPEED
            val generation = voice.generation
            // A null tempo, a zero or negative ramp time, or an unchanged tempo is applied at once
            // without a ramp.
            if (tempo == null || rampSeconds <= 0.0 || tempo == from) {
                voice.tempo = tempo
                voice.rampJob = null
            } else {
                // The generation captured here lets the ramp stop itself if the line is replaced
                // or retired while it runs.
                voice.rampJob = scope.launch(Dispatchers.IO) { ramp(voice, from, tempo, rampSeconds, generation) }
                // The return skips applyParams, because the ramp applies each of its own steps.
                return
            }
        }
        applyParams(voice)
    }

    // Returns null before start, or when the utterance does not hold a voice.
    private fun voiceOf(utteranceId: String): Voice? {
        val index = pool.indexOf(utteranceId) ?: return null
        return voices?.get(index)
    }

    // The caller holds the lock and releases the pool slot itself. gain, lineRate and tempo are
    // left as they are, because begin sets them again.
    private fun retire(voice: Voice) {
        voice.generation++
        voice.utteranceId = null
        voice.pendingFinish = null
        voice.rampJob?.cancel()
        voice.rampJob = null
    }

    private suspend fun ramp(voice: Voice, from: Double, to: Double, seconds: Double, generation: Int) {
        // A ramp has at least one step. For example, 0.12 s gives round(2.4) = 2 steps, and 0.01 s
        // gives round(0.2) = 0, raised to 1.
        val stepCount = max(1, Math.round(seconds / RAMP_STEP_SECONDS).toInt())
        for (step in 1..stepCount) {
            // At step == stepCount this gives exactly to, so the ramp ends on its target.
            val mixed = from + (to - from) * step / stepCount
            val proceed = synchronized(lock) {
                // A new begin, cancel or stop raises the generation, and the ramp then stops
                // without touching the tempo of the new owner.
                if (voice.generation != generation) false else {
                    voice.tempo = mixed
                    true
                }
            }
            if (!proceed) return
            applyParams(voice)
            if (step < stepCount) delay((RAMP_STEP_SECONDS * MILLISECONDS_PER_SECOND).toLong())
        }
    }

    // AudioTrack.flush discards queued data only while the track is paused or stopped, so the
    // track is paused first and restarted afterwards.
    private fun flush(voice: Voice) {
        try {
            voice.track.pause()
            voice.track.flush()
            voice.track.play()
        } catch (error: IllegalStateException) {
            log("An audio track could not be reset: ${error.message}")
        }
    }

    private fun applyVolume(voice: Voice) {
        val product = synchronized(lock) { voice.gain * masterVolume }
        // For example, a gain of 0.8 and a master volume of 0.5 give 0.4. The clamp keeps the
        // track volume within 0 to 1.
        voice.track.setVolume(product.coerceIn(0.0, 1.0).toFloat())
    }

    // For example, a global rate of 1.0, a line rate of 1.2 and a tempo of 1.05 give 1.26, which
    // is then clamped to tempoFinalRange. The pitch stays at 1.0, so the speed change does not
    // shift the voice's pitch.
    private fun applyParams(voice: Voice) {
        val params: PlayParams
        synchronized(lock) {
            val product = globalRate * voice.lineRate * (voice.tempo ?: NORMAL_SPEED)
            val speed = product.coerceIn(config.tempoFinalRange.start, config.tempoFinalRange.endInclusive)
            // Speeds within the stretch margin of 1.0 count as normal. The small tolerance keeps a
            // speed that lies on the margin, apart from floating-point error, on the normal side.
            val baseline = abs(speed - NORMAL_SPEED) <= config.tempoStretchMargin + MARGIN_TOLERANCE
            // The track is left alone while it is already at normal speed, and set back to 1.0
            // once when it returns from a stretched speed.
            if (baseline && !voice.isStretched) return
            voice.isStretched = !baseline
            params = PlayParams(if (baseline) NORMAL_SPEED.toFloat() else speed.toFloat())
        }
        try {
            voice.track.playbackParams = PlaybackParams().setSpeed(params.speed).setPitch(NORMAL_SPEED.toFloat())
        } catch (error: IllegalArgumentException) {
            log("Playback speed ${params.speed} was refused: ${error.message}")
        } catch (error: IllegalStateException) {
            log("Playback speed could not be set: ${error.message}")
        }
    }

    private fun shortId(utteranceId: String): String = utteranceId.take(SHORT_ID_LENGTH)

    private fun isCurrent(voice: Voice, generation: Int): Boolean =
        synchronized(lock) { voice.generation == generation }

    private sealed interface Operation {
        /**
         * Each Write carries the generation current when it was sent; the worker compares it with
         * the voice's generation before acting.
         */
        class Write(val generation: Int, val chunk: AudioChunk) : Operation
        class Finish(val generation: Int) : Operation
    }

    private class PlayParams(val speed: Float)

    private class Voice(val track: AudioTrack) {
        val operations: Channel<Operation> = Channel(Channel.UNLIMITED)
        var generation = 0
        var utteranceId: String? = null

        // The rate passed to begin; the global rate and the tempo multiply onto it.
        var lineRate: Double = NORMAL_SPEED
        var gain: Double = 1.0
        /**
         * Null means no tempo is set, which counts as 1.0 in applyParams.
         */
        var tempo: Double? = null
        var rampJob: Job? = null
        /**
         * Tells whether the speed last applied differs from 1.0, so applyParams can skip repeated
         * normal-speed calls.
         */
        var isStretched: Boolean = false
        var pendingFinish: (() -> Unit)? = null

        // The worker's accounting for the generation it serves, reset the
        // first time it writes for a new generation.
        var workerGeneration = -1
        /**
         * Counts floats actually written; with one channel that equals frames. Silence padding is
         * not counted.
         */
        var writtenFrames = 0L
        /**
         * The track's head position at this generation's first write; the head minus this value is
         * the number of frames played for the line.
         */
        var headBase = 0
    }

    private suspend fun runWorker(voice: Voice) {
        // Operations are handled strictly in order, so a Finish waits behind every Write sent
        // before it, and later work waits while a drain is in progress.
        for (operation in voice.operations) {
            when (operation) {
                is Operation.Write -> if (isCurrent(voice, operation.generation)) write(voice, operation)
                is Operation.Finish -> if (isCurrent(voice, operation.generation)) {
                    padWithSilence(voice, operation.generation)
                    awaitDrain(voice, operation.generation)
                }
            }
        }
    }

    private suspend fun write(voice: Voice, operation: Operation.Write) {
        if (voice.workerGeneration != operation.generation) {
            voice.workerGeneration = operation.generation
            voice.writtenFrames = 0L
            // The head is recorded at the first write of a new line, so the drain measures
            // progress from here.
            voice.headBase = voice.track.playbackHeadPosition
        }
        val samples = operation.chunk.samples
        val written = writeAll(voice, operation.generation, samples)
        // If the line was interrupted during the write, only the part accepted before then is
        // counted.
        voice.writtenFrames += written
        trace("Sink wrote $written of ${samples.size} samples, ${voice.writtenFrames} in total, track state ${voice.track.playState}, head ${voice.track.playbackHeadPosition}")
    }

    // The generation is checked again before each attempt, so an interrupted line stops feeding
    // the track quickly. The result is the offset reached, which is the number of floats accepted.
    private suspend fun writeAll(voice: Voice, generation: Int, samples: FloatArray): Int {
        var offset = 0
        while (offset < samples.size) {
            if (!isCurrent(voice, generation)) break
            val count = voice.track.write(samples, offset, samples.size - offset, AudioTrack.WRITE_NON_BLOCKING)
            if (count < 0) {
                log("The audio track write failed with code $count")
                break
            }
            // A zero count means the buffer is full; the worker waits 5 ms and tries again.
            if (count == 0) {
                delay(WRITE_RETRY_MILLISECONDS)
                continue
            }
            offset += count
        }
        return offset
    }

    /** Writes one buffer of trailing silence after the line's audio, in
     *  front of the end drain. */
    private suspend fun padWithSilence(voice: Voice, generation: Int) {
        // The padding keeps the track supplied behind the line's final frames while awaitDrain
        // waits for the counted ones.
        writeAll(voice, generation, FloatArray(voice.track.bufferSizeInFrames))
    }

    /** Waits until this generation's playback head passes all of its
     *  written frames, the head stops moving, or the time budget (the
     *  audio at the slowest final speed plus an extra wait) runs out;
     *  then hands over the line's finish callback. */
    private suspend fun awaitDrain(voice: Voice, generation: Int) {
        // A line that wrote nothing has no accounting of its own and no audio to wait for.
        val totalFrames = if (voice.workerGeneration == generation) voice.writtenFrames else 0L
        val start = System.nanoTime()
        // The budget is the audio's length at the slowest allowed speed plus 2 s. For example,
        // 48000 frames at a lower bound of 0.5 gives 4 s + 2 s = 6 s.
        val budget = ((totalFrames.toDouble() / SAMPLE_RATE / config.tempoFinalRange.start + EXTRA_WAIT_SECONDS) * NANOS_PER_SECOND).toLong()
        // Starting at -1 makes the first head reading count as movement.
        var lastHead = -1
        var lastMovement = start
        while (totalFrames > 0 && isCurrent(voice, generation)) {
            val head = voice.track.playbackHeadPosition - voice.headBase
            val now = System.nanoTime()
            // The head has passed every written frame of this line, so the wait ends.
            if (head >= totalFrames) break
            if (head != lastHead) {
                lastHead = head
                lastMovement = now
            } else {
                // A head that has not moved yet gets a longer grace than
                // one that stopped after moving.
                val stuckLimit = if (lastHead > 0) STALL_NANOS else START_GRACE_NANOS
                if (now - lastMovement > stuckLimit) break
            }
            // This is the last limit: even a head that keeps moving stops being awaited once the
            // budget runs out.
            if (now - start > budget) break
            delay(DRAIN_POLL_MILLISECONDS)
        }
        trace("Sink drain ended: head ${voice.track.playbackHeadPosition - voice.headBase} of $totalFrames frames")

        // The callback runs outside the pool lock.
        val finished: (() -> Unit)?
        synchronized(lock) {
            // If a new owner took the voice during the wait, this drain ends without a callback
            // and without releasing the pool slot.
            if (voice.generation != generation) return
            finished = voice.pendingFinish
            voice.pendingFinish = null
            // Freeing the slot lets the pool lend this voice to another utterance.
            voice.utteranceId?.let { pool.release(it) }
            voice.utteranceId = null
        }
        finished?.invoke()
    }

    private companion object {
        /**
         * This is half a second of audio, 12000 frames at 24000 Hz, and sets the minimum track
         * buffer.
         */
        const val BUFFER_SECONDS = 0.5
        const val BYTES_PER_FLOAT = 4
        const val DRAIN_POLL_MILLISECONDS = 20L
        const val EXTRA_WAIT_SECONDS = 2.0
        const val MARGIN_TOLERANCE = 1e-9
        const val MILLISECONDS_PER_SECOND = 1000.0
        const val NANOS_PER_SECOND = 1e9
        const val NORMAL_SPEED = 1.0
        const val RAMP_STEP_SECONDS = 0.05
        const val SAMPLE_RATE = 24000
        const val SHORT_ID_LENGTH = 8
        /**
         * A head that stops for 0.4 s after it has moved ends the drain.
         */
        const val STALL_NANOS = 400_000_000L
        /**
         * A head that has not moved at all gets 2 s before the drain gives up.
         */
        const val START_GRACE_NANOS = 2_000_000_000L
        const val WRITE_RETRY_MILLISECONDS = 5L
    }
}
