/*
 * Starts TelsaLioApplication's own container with StandInServer and StandInAndroidKeyStore, then
 * listens to what it writes to AudioTrack. The server URL is passed in through the telsalio.server
 * system property, which tearDown clears. For each tone route, the tone's length is measured from
 * the written samples.
 */
package dev.telsalio.android.di

import dev.telsalio.android.TelsaLioApplication
import dev.telsalio.stubs.StandInAndroidKeyStore
import dev.telsalio.stubs.StandInServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper

/** The application's own container, joined to the stand-ins, as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class RealAppContainerTest {
    /**
     * The server, the property and the keystore are set up while the instance is built, before any
     * test reads the container.
     */
    private val server = StandInServer().also {
        it.start()
        System.setProperty("telsalio.server", it.baseUrl)
        StandInAndroidKeyStore.install()
    }
    /**
     * A getter, so every use reads the current application's container.
     */
    private val container get() = (RuntimeEnvironment.getApplication() as TelsaLioApplication).container

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("telsalio.server")
    }

    private fun until(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!test()) {
            // The failure message includes the account state, which shows where startup stopped.
            check(System.currentTimeMillis() < end) { "Timed out in ${container.accountController.state.value}" }
            // Idles the main looper, so main-thread work keeps running while the loop waits.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun playsATestToneOfTheAskedLengthAlongEachRoute() {
        val floats = mutableListOf<Float>()
        // The written bytes are read back as floats in the platform's byte order.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asFloatBuffer()
            // The listener runs on the audio thread, so every access to floats takes its lock.
            synchronized(floats) { while (buffer.hasRemaining()) floats += buffer.get() }
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            for (route in ToneRoute.entries) {
                synchronized(floats) { floats.clear() }
                container.playTestTone(route, 500)
                // 500 ms at 24,000 samples a second is 0.5 × 24,000 = 12,000 samples.
                until { synchronized(floats) { floats.size >= 12_000 } }
                // Waits a little longer, so the silent tail is written before the list is
                // measured.
                Thread.sleep(200)
                // Half a second at 24 kHz; the sink adds a silent tail.
                val toneLength = synchronized(floats) { floats.indexOfLast { it != 0f } + 1 }
                // Allows 2 samples either way; the route's name labels a failure.
                assertEquals(route.name, 12_000.0, toneLength.toDouble(), 2.0)
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }
}
