// Stand-in for the app's account server, for tests and the start command: speech synthesised for
// real with Debian's espeak-ng, resampled to the app's 24 kHz and sent in the app's PCM frame format.
package dev.telsalio.stubs

import java.io.DataOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object StandInSpeech {
    /** The rate the app plays server speech at (PcmFrameReader.SAMPLE_RATE). */
    const val SAMPLE_RATE = 24_000
    private const val TYPE_AUDIO = 1
    private const val TYPE_END = 2
    private const val TYPE_ERROR = 3
    private const val FRAME_SAMPLES = 4_800

    /** 16-bit mono samples at [SAMPLE_RATE] for [text] in espeak-ng's [voice], or null when it fails. */
    fun synthesize(text: String, voice: String): ShortArray? {
        val process = try {
            ProcessBuilder("espeak-ng", "-v", voice, "--stdout", "--stdin").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: java.io.IOException) {
            return null
        }
        process.outputStream.use { it.write(text.toByteArray()) }
        val wav = process.inputStream.use { it.readBytes() }
        if (process.waitFor() != 0) return null
        return readWav(wav)?.let { (rate, samples) -> resample(samples, rate, SAMPLE_RATE) }
    }

    /** The rate and 16-bit samples of a WAV; espeak-ng streams it with a placeholder data size. */
    private fun readWav(wav: ByteArray): Pair<Int, ShortArray>? {
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        if (wav.size < 12 || String(wav, 0, 4) != "RIFF") return null
        var rate = 0
        var at = 12
        while (at + 8 <= wav.size) {
            val id = String(wav, at, 4)
            val size = b.getInt(at + 4)
            if (id == "fmt ") rate = b.getInt(at + 12)
            if (id == "data") {
                val end = if (size < 0 || at + 8 + size > wav.size) wav.size else at + 8 + size
                val samples = ShortArray((end - at - 8) / 2) { b.getShort(at + 8 + 2 * it) }
                return if (rate > 0) rate to samples else null
            }
            at += 8 + size
        }
        return null
    }

    /** Linear interpolation from [from] Hz to [to] Hz. */
    fun resample(samples: ShortArray, from: Int, to: Int): ShortArray {
        if (from == to || samples.isEmpty()) return samples
        val out = ShortArray((samples.size.toLong() * to / from).toInt())
        for (i in out.indices) {
            val position = i.toDouble() * from / to
            val left = position.toInt().coerceAtMost(samples.size - 1)
            val right = (left + 1).coerceAtMost(samples.size - 1)
            val part = position - left
            out[i] = (samples[left] * (1 - part) + samples[right] * part).toInt().toShort()
        }
        return out
    }

    /** Audio frames of little-endian 16-bit samples, then the end frame with the sample count. */
    fun writeAudio(out: OutputStream, samples: ShortArray) {
        val data = DataOutputStream(out)
        for (start in samples.indices step FRAME_SAMPLES) {
            val count = minOf(FRAME_SAMPLES, samples.size - start)
            val payload = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in start until start + count) payload.putShort(samples[i])
            frame(data, TYPE_AUDIO, payload.array())
        }
        frame(data, TYPE_END, obj("samples" to samples.size).toString().toByteArray())
        data.flush()
    }

    fun writeError(out: OutputStream, code: String) {
        val data = DataOutputStream(out)
        frame(data, TYPE_ERROR, obj("code" to code).toString().toByteArray())
        data.flush()
    }

    /** Type byte, big-endian payload length, payload. */
    private fun frame(out: DataOutputStream, type: Int, payload: ByteArray) {
        out.writeByte(type)
        out.writeInt(payload.size)
        out.write(payload)
    }
}
