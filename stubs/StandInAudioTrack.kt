// Stand-in for the audio device's float output, for tests and the start command: Robolectric's own
// ShadowAudioTrack takes byte writes but leaves float writes (the app's 32-bit float tracks)
// unwritten, so a track never takes a sample. This shadow (registered in
// src/test/resources/robolectric.properties) hands each float write on to ShadowAudioTrack as bytes,
// where it is counted, moves the playback head and reaches ShadowAudioTrack's data listeners.
package dev.telsalio.stubs

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class StandInAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_float(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, format: Int, isBlocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(sizeInFloats * Float.SIZE_BYTES).order(ByteOrder.nativeOrder())
        bytes.asFloatBuffer().put(audioData, offsetInFloats, sizeInFloats)
        return native_write_native_bytes(bytes, 0, bytes.capacity(), format, isBlocking) / Float.SIZE_BYTES
    }
}
