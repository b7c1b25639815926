package dev.telsalio.android.ui

import android.content.Intent
import dev.telsalio.android.MainActivity
import dev.telsalio.android.TelsaLioApplication
import dev.telsalio.stubs.StandInAndroidKeyStore
import dev.telsalio.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Each screen route, opened from MainActivity through the app's own container and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class TelsaLioAppTest {
    private val server = StandInServer().also {
        it.start()
        System.setProperty("telsalio.server", it.baseUrl)
        StandInAndroidKeyStore.install()
    }
    private val app get() = RuntimeEnvironment.getApplication() as TelsaLioApplication
    private val screen = ScreenDriver()

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("telsalio.server")
    }

    private fun sees(vararg texts: String) = texts.forEach { assertTrue("'$it' in ${screen.texts()}", screen.waitFor(it)) }

    private fun tap(text: String) = sees(text).also { screen.tap(text) }

    /** Signs in from the sign-in screen; the stand-in server answers unpaid, with a trial when [trial]. */
    private fun signIn(trial: Boolean = false, intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        if (trial) server.offerTrial(30)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        sees("Games that talk", "Welcome")
        tap("Sign in with Google")
        if (trial) tap("Try 30 minutes free")
        return activity
    }

    @Test
    fun signInThenPaywall() {
        signIn()
        sees("Choose a plan", "player@example.com", "Basic")
    }

    @Test
    fun offlineThenRetry() {
        signIn()
        sees("Choose a plan")
        server.stop()
        app.container.accountController.retry()
        sees("You are offline")
        server.start()
        tap("Retry")
        sees("Choose a plan")
    }

    @Test
    fun cameraPermissionExplanation() {
        signIn(trial = true)
        sees("Camera needed", "Aim the phone at the screen", "Continue")
    }

    @Test
    fun updateDetailsOpenSettingsThenRecognition() {
        server.publishRelease(99, "9.9")
        val activity = signIn(trial = true, Intent(app, MainActivity::class.java).putExtra("dev.telsalio.android.OPEN_UPDATE_DETAILS", true))
        sees("Settings", "ACCOUNT", "player@example.com", "Version 9.9 available")
        // The first touch on this screen is lost under Robolectric; the open tab takes it.
        tap("General")
        tap("Recognition")
        sees("Recognition: GTA 6")
        activity.onBackPressedDispatcher.onBackPressed()
        sees("Version 9.9 available")
    }
}
