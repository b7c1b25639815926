package dev.telsalio.android.ui

import dev.telsalio.android.MainActivity
import dev.telsalio.stubs.StandInAndroidKeyStore
import dev.telsalio.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Each screen route, opened from MainActivity through the app's own container and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TelsaLioAppTest {
    private val server = StandInServer().also {
        it.start()
        System.setProperty("telsalio.server", it.baseUrl)
        StandInAndroidKeyStore.install()
    }
    private val screen = ScreenDriver()

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("telsalio.server")
    }

    private fun sees(vararg texts: String) = texts.forEach { assertTrue("'$it' in ${screen.texts()}", screen.waitFor(it)) }

    private fun tap(text: String) = sees(text).also { screen.tap(text) }

    /** Signs in from the sign-in screen; the stand-in server answers unpaid, with a trial when [trial]. */
    private fun signIn(trial: Boolean = false) {
        if (trial) server.offerTrial(30)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        sees("Games that talk", "Welcome")
        tap("Sign in with Google")
        if (trial) tap("Try 30 minutes free")
    }

    @Test
    fun cameraPermissionExplanation() {
        signIn(trial = true)
        sees("Camera needed", "Aim the phone at the screen", "Continue")
    }
}
