/*
 * Checks PcmFrameReader on streams built by the frame helper (a type byte, a four-byte big-endian
 * length, then the payload): an unknown type-9 frame is passed over to reach the error frame's
 * JSON code, and a three-byte type-1 frame fails with IOException.
 */
package dev.telsalio.speech

import java.io.IOException
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PcmFrameReaderTest {
    private fun Buffer.frame(type: Int, payload: ByteArray) = writeByte(type).writeInt(payload.size).write(payload)

    @Test fun skipsUnknownFramesAndReadsTheErrorCode() {
        val stream = Buffer().frame(9, byteArrayOf(1, 2, 3)).frame(3, """{"code":"upstream_unavailable"}""".toByteArray())
        val reader = PcmFrameReader(stream)
        assertEquals("upstream_unavailable", (reader.next() as PcmFrame.Error).code)
        assertNull(reader.next())
    }

    @Test(expected = IOException::class) fun refusesAnAudioFrameOfOddLength() {
        PcmFrameReader(Buffer().frame(1, byteArrayOf(0, 1, 2))).next()
    }
}
