/*
 * Splits a byte stream into frames, each made of a one-byte type, a four-byte big-endian length
 * and a payload of that length. Audio payloads become float samples, end and error payloads are
 * read as JSON, and frames of unknown type are skipped so that reading continues to the next
 * frame. Each call consumes exactly one returned frame.
 */
package dev.telsalio.speech

import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okio.BufferedSource

/**
 * 受信したバイト列から1フレームずつ切り出すリーダー。
 *
 * ネットワークやスレッドを知らず、渡されたバイト列だけを読む。
 */
internal class PcmFrameReader(private val source: BufferedSource) {

    /**
     * 次のフレームを返す。
     * 読むべきバイトが無ければnullを返す。
     * 不正な形式ならIOExceptionを投げる。
     */
    fun next(): PcmFrame? {
        while (!source.exhausted()) {
            // Masking makes the type unsigned, so a byte 0xFF reads as 255, not -1.
            val type = source.readByte().toInt() and BYTE_MASK
            val length = source.readInt()
            // The length is checked before any allocation, and a length word with its top bit set
            // reads as negative, so it is rejected here.
            if (length < 0 || length > MAXIMUM_PAYLOAD_BYTES) {
                throw IOException("A frame is too long")
            }
            val payload = source.readByteArray(length.toLong())
            when (type) {
                TYPE_AUDIO -> {
                    // Each 16-bit sample takes two bytes, so an odd count would leave half a
                    // sample.
                    if (payload.size % 2 != 0) {
                        throw IOException("An audio frame has an odd length")
                    }
                    return PcmFrame.Audio(pcm16Samples(payload))
                }

                TYPE_END -> return PcmFrame.End(decode<EndPayload>(payload).samples)
                TYPE_ERROR -> return PcmFrame.Error(decode<ErrorPayload>(payload).code)
                // 分からない種類は読み飛ばす。
                else -> Unit
            }
        }
        // Reached only when the source runs out between frames, not partway through one.
        return null
    }

    /**
     * Both decoding failures become IOException, so callers of next handle a single exception type
     * for every bad frame.
     */
    private inline fun <reified T> decode(payload: ByteArray): T {
        val text = payload.toString(Charsets.UTF_8)
        return try {
            json.decodeFromString<T>(text)
        } catch (cause: SerializationException) {
            throw IOException("A frame has a bad body")
        } catch (cause: IllegalArgumentException) {
            throw IOException("A frame has a bad body")
        }
    }

    @Serializable
    private class EndPayload(val samples: Long)

    @Serializable
    private class ErrorPayload(val code: String)

    companion object {
        private const val TYPE_AUDIO = 1
        private const val TYPE_END = 2
        private const val TYPE_ERROR = 3
        private const val BYTE_MASK = 0xff

        /** 1フレームの本体として認めるバイト数の上限。 */
        private const val MAXIMUM_PAYLOAD_BYTES = 4 * 1024 * 1024

        /** 音声のサンプルレート。 */
        const val SAMPLE_RATE = 24_000

        /** 16ビット振幅を -1.0〜1.0 に合わせる係数。 */
        private const val PCM_SCALE = 32_768f

        /** 不明なキーを無視する。 */
        private val json = Json { ignoreUnknownKeys = true }

        /** 16ビットのリトルエンディアンのサンプル列を、-1.0から1.0までの浮動小数点のサンプル列に変換する。 */
        internal fun pcm16Samples(bytes: ByteArray): FloatArray {
            val samples = FloatArray(bytes.size / 2)
            for (i in samples.indices) {
                val low = bytes[2 * i].toInt() and BYTE_MASK
                val high = bytes[2 * i + 1].toInt() and BYTE_MASK
                // Joining the bytes as a Short restores the sign: bytes 0x00 then 0x80 give
                // 0x8000, which is -32768 and scales to -1.0, while 0xFF then 0x7F give 32767,
                // about 0.99997.
                samples[i] = ((high shl 8) or low).toShort() / PCM_SCALE
            }
            return samples
        }
    }
}
