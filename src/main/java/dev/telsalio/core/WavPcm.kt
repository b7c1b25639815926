package dev.telsalio.core

/**
 * Decoder for a fixed WAV envelope: `RIFF` / `WAVE`, a `fmt ` chunk of 24 kHz, mono, PCM16, then
 * a `data` chunk. Returns the `data` payload as Float32 PCM in −1…1, or null for anything outside
 * that format.
 *
 * Other chunks before the `data` chunk are skipped. A file with no `data` chunk, a non-PCM format,
 * or a different sample rate decodes to null so callers can fail fast.
 */
object WavPcm {
    private const val HEADER_BYTES = 12
    private const val CHUNK_HEADER_BYTES = 8
    private const val FORMAT_BYTES = 16
    private const val SAMPLE_RATE = 24000
    private const val PCM_FORMAT = 1
    private const val BITS = 16
    private const val FULL_SCALE = 32768f
    private const val BYTE_MASK = 0xFF
    private const val BYTE_BITS = 8

    /** Decodes the WAV into Float32 PCM, or null if it is not the 24 kHz PCM16 mono envelope. */
    fun decode(bytes: ByteArray): FloatArray? {
        // The 12-byte check covers both tag reads: "RIFF" at byte 0 and "WAVE" at byte 8.
        if (bytes.size < HEADER_BYTES || !bytes.hasTag(0, "RIFF") || !bytes.hasTag(8, "WAVE")) return null
        var offset = HEADER_BYTES
        var formatOk = false
        // Each pass needs a full 8-byte chunk header (tag plus size) left in the buffer.
        while (offset + CHUNK_HEADER_BYTES <= bytes.size) {
            val size = bytes.readUInt32(offset + 4)
            if (size < 0) return null // a chunk size past Int.MAX_VALUE cannot fit any real buffer
            val body = offset + CHUNK_HEADER_BYTES
            when {
                bytes.hasTag(offset, "fmt ") -> {
                    // Only the first 16 bytes of the fmt body are read. A longer fmt chunk is
                    // accepted, and its extra bytes are skipped.
                    if (size < FORMAT_BYTES || body + FORMAT_BYTES > bytes.size) return null
                    val codec = bytes.readUInt16(body)
                    val channels = bytes.readUInt16(body + 2)
                    val rate = bytes.readUInt32(body + 4)
                    val bits = bytes.readUInt16(body + 14)
                    // A later fmt chunk overwrites this flag, so the last fmt before data decides.
                    formatOk = codec == PCM_FORMAT && channels == 1 && rate == SAMPLE_RATE && bits == BITS
                }
                bytes.hasTag(offset, "data") -> {
                    // The data chunk is rejected unless an acceptable fmt came first. An odd size
                    // cannot hold whole 16-bit samples.
                    if (!formatOk || size % 2 != 0 || body.toLong() + size > bytes.size) return null
                    val count = size / 2
                    val pcm = FloatArray(count)
                    for (sample in 0 until count) {
                        // toShort sign-extends the raw value: 0xFFFF becomes −1, giving −1/32768,
                        // and 0x8000 gives exactly −1.0. The top value is 32767/32768.
                        pcm[sample] = bytes.readUInt16(body + sample * 2).toShort().toFloat() / FULL_SCALE
                    }
                    return pcm
                }
            }
            // RIFF chunks are word-aligned: odd sizes carry a pad byte
            val next = body.toLong() + size + (size and 1)
            if (next > bytes.size) return null
            offset = next.toInt()
        }
        return null
    }

    private fun ByteArray.hasTag(at: Int, tag: String): Boolean =
        tag.indices.all { this[at + it] == tag[it].code.toByte() }

    // Little-endian unsigned 16-bit read → 0…65535.
    private fun ByteArray.readUInt16(at: Int): Int {
        val b0 = this[at].toInt() and BYTE_MASK
        val b1 = this[at + 1].toInt() and BYTE_MASK
        return b0 or (b1 shl BYTE_BITS)
    }

    /**
     * Values of 2^31 and above come out negative, and the caller rejects them.
     */
    private fun ByteArray.readUInt32(at: Int): Int {
        val low = readUInt16(at)
        val high = readUInt16(at + 2)
        // Little-endian 32-bit read; a value past Int.MAX_VALUE comes out negative.
        return low or (high shl 2 * BYTE_BITS).toInt()
    }
}
