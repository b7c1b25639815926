package dev.telsalio.speech

import dev.telsalio.core.Announcement
import dev.telsalio.core.AnnouncementPlayer
import dev.telsalio.core.AudioChunk
import dev.telsalio.core.AudioSink
import dev.telsalio.core.AudioSinkException
import dev.telsalio.core.EngineConfig
import dev.telsalio.core.SpeakerRole
import dev.telsalio.core.VoiceMix
import dev.telsalio.core.WavPcm

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Plays one announcement clip through an [AudioSink].
 *
 * The clip is read from [ClipSource] and decoded from its 24 kHz mono WAV form; an absent clip
 * degrades to [SpokenFallback], which speaks the announcement in the phone's own voice.
 *
 * An announcement plays as a single utterance through the sink's `begin`/`enqueue`/`finish` path.
 */
class SinkAnnouncementPlayer(
    private val sink: AudioSink,
    private val clips: ClipSource,
    private val fallback: SpokenFallback,
    private val language: () -> String,
    private val config: EngineConfig = EngineConfig.standard,
    private val log: (String) -> Unit = {},
) : AnnouncementPlayer {
    @Volatile
    private var finishCurrent: (() -> Unit)? = null

    override fun play(
        announcement: Announcement,
        onDone: () -> Unit,
    ) {
        // Runs onDone only once, whichever path completes the announcement first.
        val finished = AtomicBoolean(false)
        fun done() {
            if (finished.compareAndSet(false, true)) onDone()
        }
        // Set before any early return, so cancel completes this announcement even while the
        // fallback speaks; a newer play replaces it.
        finishCurrent = ::done
        val language = language()
        val clip = decodeClip(language, announcement.key)
        if (clip == null) {
            log("No clip for ${announcement.key}; the phone voice speaks it")
            fallback.speak(announcement, language, ::done)
            return
        }
        try {
            sink.start()
        } catch (e: AudioSinkException) {
            log("The announcement could not start: ${e.message}")
            // Completes the announcement without the phone voice, so the caller is not left
            // waiting.
            done()
            return
        }
        sink.begin(
            UTTERANCE_ID,
            0.0,
            1.0,
            VoiceMix.gain(SpeakerRole.Narrator, false, config),
        )
        sink.enqueue(AudioChunk(clip, SAMPLE_RATE), UTTERANCE_ID)
        sink.finish(UTTERANCE_ID, ::done)
    }

    override fun cancel() {
        sink.cancel(UTTERANCE_ID)
        fallback.stop()
        // Completes the current announcement; the guard in play keeps onDone single-shot.
        finishCurrent?.invoke()
    }

    /** A clip in the game's language, or in the fallback language's when that clip is missing. */
    private fun decodeClip(
        language: String,
        key: String,
    ): FloatArray? {
        // The fallback language is listed once when it is the requested one, so its clip is not
        // read twice.
        val candidates = if (language == FALLBACK_LANGUAGE) listOf(language) else listOf(language, FALLBACK_LANGUAGE)
        for (candidate in candidates) {
            val wav = clips.read(candidate, key) ?: continue
            // A clip that fails to decode is logged and the next language tried; if all fail, the
            // phone voice speaks.
            WavPcm.decode(wav)?.let { return it }
            log("The clip $candidate/$key is not a valid 24 kHz mono WAV")
        }
        return null
    }

    private companion object {
        /**
         * One fixed id, so cancel always targets whichever announcement the sink is playing.
         */
        const val UTTERANCE_ID = "announcement"
        const val SAMPLE_RATE = 24_000

        // Language tried last when a clip is missing in the requested one.
        const val FALLBACK_LANGUAGE = "ru"
    }
}
