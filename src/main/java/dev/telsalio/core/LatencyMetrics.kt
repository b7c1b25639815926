package dev.telsalio.core

/**
 * Per-stage latency breakdown of one utterance. All values are milliseconds;
 * nullable fields are `null` when that stage did not produce a value.
 *
 * @property ocrMilliseconds Screen capture + text recognition time.
 * @property synthesisMilliseconds Synthesis time, if any.
 * @property leadingSilenceMilliseconds Leading silence of the rendering, if known.
 * @property toVoiceMilliseconds Time until playback, if known.
 * @property fromCache Whether the audio was reused from a cache.
 */
data class LatencyMetrics(
    val ocrMilliseconds: Double,
    val synthesisMilliseconds: Double?,
    val leadingSilenceMilliseconds: Double?,
    val toVoiceMilliseconds: Double?,
    val fromCache: Boolean,
)
