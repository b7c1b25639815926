package dev.telsalio.android.di

import android.app.Activity
import androidx.activity.ComponentActivity
import dev.telsalio.account.AccountState
import dev.telsalio.android.TelsaLioApplication
import dev.telsalio.core.PixelRect
import dev.telsalio.core.SubtitleAlignment
import dev.telsalio.core.SubtitleRegion
import dev.telsalio.session.DubStatus
import dev.telsalio.session.JsonProfileStore
import dev.telsalio.stubs.StandInAndroidKeyStore
import dev.telsalio.stubs.StandInCamera
import dev.telsalio.stubs.StandInServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper

/** The application's own container, joined to the stand-ins, as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class RealAppContainerTest {
    private val server = StandInServer().also {
        it.start()
        System.setProperty("telsalio.server", it.baseUrl)
        StandInAndroidKeyStore.install()
    }
    private val container get() = (RuntimeEnvironment.getApplication() as TelsaLioApplication).container

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("telsalio.server")
    }

    private fun until(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!test()) {
            check(System.currentTimeMillis() < end) { "Timed out in ${container.accountController.state.value} ${container.dubController.state.value} ${container.billingController.state.value}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun signIn(activity: Activity) {
        until { container.accountController.state.value == AccountState.SignedOut }
        container.signInLauncher.launch(activity)
        until { container.accountController.state.value == AccountState.NoSubscription("player@example.com") }
    }

    @Test
    fun leavingTheAppStopsARunningDub() {
        val app = RuntimeEnvironment.getApplication() as TelsaLioApplication
        StandInCamera.install(app)
        // A game profile with a calibrated region, on disk before the app starts.
        JsonProfileStore(File(app.filesDir, "profiles.json"), "GTA 6").apply {
            load()
            saveRegion(SubtitleRegion(PixelRect(40, 1500, 1000, 200), 1080, 1920, 90, 1f, 60f, SubtitleAlignment.Centered, 0L))
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        signIn(activity.get())
        container.billingController.onScreenShown()
        until { container.billingController.state.value.offers.isNotEmpty() }
        container.billingController.purchase(2)
        until { container.billingController.state.value.openOrder != null }
        server.markPaid(container.billingController.state.value.openOrder!!.orderRef)
        until { container.accountController.state.value is AccountState.Subscribed }
        container.cameraGateway.attachPreview({ it.willNotProvideSurface() }, activity.get())
        until { StandInCamera.readers.isNotEmpty() && container.dubController.state.value.canStart }

        container.dubController.start()
        until { container.dubController.state.value.status == DubStatus.Listening }
        activity.pause().stop()
        until { container.dubController.state.value.status == DubStatus.Stopped }
    }

    @Test
    fun playsATestToneOfTheAskedLengthAlongEachRoute() {
        val floats = mutableListOf<Float>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asFloatBuffer()
            synchronized(floats) { while (buffer.hasRemaining()) floats += buffer.get() }
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            for (route in ToneRoute.entries) {
                synchronized(floats) { floats.clear() }
                container.playTestTone(route, 500)
                until { synchronized(floats) { floats.size >= 12_000 } }
                Thread.sleep(200)
                // Half a second at 24 kHz; the sink adds a silent tail.
                val toneLength = synchronized(floats) { floats.indexOfLast { it != 0f } + 1 }
                assertEquals(route.name, 12_000.0, toneLength.toDouble(), 2.0)
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }
}
