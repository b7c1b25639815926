package dev.telsalio.core

/** A run of mono Float32 PCM samples in −1…1 at [sampleRate] Hz. */
class AudioChunk(
    val samples: FloatArray,
    val sampleRate: Int,
)
