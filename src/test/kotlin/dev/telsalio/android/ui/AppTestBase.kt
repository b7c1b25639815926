package dev.telsalio.android.ui

import android.content.Intent
import dev.telsalio.android.MainActivity
import dev.telsalio.android.TelsaLioApplication
import dev.telsalio.stubs.StandInAndroidKeyStore
import dev.telsalio.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** What the app's job tests share: the stand-in server, the app as MainActivity starts it, and the screen. */
abstract class AppTestBase {
    protected val server = StandInServer().also {
        it.start()
        System.setProperty("telsalio.server", it.baseUrl)
        StandInAndroidKeyStore.install()
    }
    protected val app get() = RuntimeEnvironment.getApplication() as TelsaLioApplication
    protected val screen = ScreenDriver()

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("telsalio.server")
    }

    protected fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    protected fun sees(vararg texts: String) = texts.forEach { assertTrue("'$it' in ${screen.texts()}", screen.waitFor(it)) }

    protected fun tap(text: String) = sees(text).also { screen.tap(text) }

    /** Starts the app and signs in from the sign-in screen; the stand-in answers unpaid unless told otherwise. */
    protected fun signIn(): ActivityController<MainActivity> = launch().also {
        sees("Welcome")
        tap("Sign in with Google")
    }
}
