/*
 * Gives each UI test a fresh StandInServer, a ScreenDriver, and helpers that launch MainActivity
 * and walk it through sign-in, the trial or a payment. The server starts and its address goes into
 * a system property while the test instance is built, so both are in place before any test
 * launches the activity. Every launched controller is recorded so that stopServer can tear it
 * down. The helpers build on each other: launch, then signIn, then startTrial or subscribe, both
 * of which end in checkAgainUntilSubscribed. restart puts a new container in place between two
 * launches.
 */
package dev.telsalio.android.ui

import android.content.Intent
import androidx.camera.lifecycle.ProcessCameraProvider
import dev.telsalio.account.AccountState
import dev.telsalio.android.MainActivity
import dev.telsalio.android.TelsaLioApplication
import dev.telsalio.android.di.ContainerSelector
import dev.telsalio.stubs.StandInAndroidKeyStore
import dev.telsalio.stubs.StandInCamera
import dev.telsalio.stubs.StandInServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController

/** What the app's tests share: the stand-in server, the app as MainActivity starts it, and the screen. */
abstract class AppTestBase {
    protected val server = StandInServer().also {
        it.start()
        System.setProperty("telsalio.server", it.baseUrl)
        StandInAndroidKeyStore.install()
    }
    protected val app get() = RuntimeEnvironment.getApplication() as TelsaLioApplication
    protected val screen = ScreenDriver()

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Runs after every test in a fixed order: the activities first, then the shared camera
     * provider, then the camera readers, and last the server and its property.
     */
    @After
    fun stopServer() {
        // Closed, and the last frames run, so that no frame of this test is left pending for Compose's
        // shared frame dispatcher in the next one.
        launched.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // idle(300) advances the main looper in 18 steps of 16 ms.
        screen.idle(300)
        // CameraX keeps one provider per process: shut, so that the next test's app starts its own.
        ProcessCameraProvider.shutdown().get(5, TimeUnit.SECONDS)
        screen.idle(300)
        StandInCamera.readers.clear()
        server.stop()
        System.clearProperty("telsalio.server")
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is remembered so
     * that teardown destroys it if the test has not already done so.
     */
    protected fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }

    /**
     * Each text must appear within ScreenDriver.waitFor's default time. A failure message lists
     * every text then on screen.
     */
    protected fun sees(vararg texts: String) = texts.forEach { assertTrue("'$it' in ${screen.texts()}", screen.waitFor(it)) }

    /**
     * The text is asserted first, so a missing control fails with the screen's texts rather than
     * with the driver's own error.
     */
    protected fun tap(text: String, near: String? = null) = sees(text).also { screen.tap(text, near) }

    /** Waits up to about 15 seconds until [done] holds, and fails the test if it never does. */
    protected fun until(done: () -> Boolean) = assertTrue(screen.waitUntil(done = done))

    /** Starts the app and signs in from the sign-in screen; the stand-in answers unpaid unless told otherwise. */
    protected fun signIn(intent: Intent? = null): ActivityController<MainActivity> = launch(intent).also {
        sees("Welcome")
        tap("Sign in with Google")
    }

    /** Signs in and takes the trial that the stand-in is told to offer, until the account is subscribed. */
    protected fun startTrial(intent: Intent? = null): ActivityController<MainActivity> {
        // The trial is set on the server before sign-in, and its offer is given up to 30 s to
        // appear.
        server.offerTrial(30)
        return signIn(intent).also {
            assertTrue(screen.texts().toString(), screen.waitFor("Try 30 minutes free", 30_000))
            screen.click("Try 30 minutes free")
            checkAgainUntilSubscribed()
        }
    }

    /** Signs in and buys [plan] with crypto; the test's own call to the stand-in marks the order paid. */
    protected fun subscribe(plan: String = "PLAN BASIC"): ActivityController<MainActivity> = signIn().also {
        tap("With crypto", near = plan)
        // substringAfterLast('/') keeps the last path segment of the opened page: a page ending in
        // /pay/abc gives abc, which markPaid receives.
        server.markPaid(openedPage().substringAfterLast('/'))
        checkAgainUntilSubscribed()
    }

    /** Presses Check again until the account is subscribed: the app drops a check asked while another one runs. */
    protected fun checkAgainUntilSubscribed() {
        // 100 rounds of idle(200) give about 20 s of app time. Check again is pressed only on
        // rounds 24, 49, 74 and 99, and only when it is shown. The loop returns as soon as the
        // state is Subscribed.
        repeat(100) {
            if (app.container.accountController.state.value is AccountState.Subscribed) return
            if (it % 25 == 24 && "Check again" in screen.texts()) screen.click("Check again")
            screen.idle(200)
        }
    }

    /** The address of the web page (pay page) the app opened in the browser, waiting for it. */
    protected fun openedPage(): String {
        repeat(100) {
            // nextStartedActivity hands out each started intent once, so intents with other
            // actions are dropped while polling. dataString is the opened page's address.
            Shadows.shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.let { return it.dataString!! }
            screen.idle(100)
            Thread.sleep(50)
        }
        error("No web page opened")
    }

    /** Starts the app again as after its process ended: a new container reads what [last]'s stored. */
    protected fun restart(last: ActivityController<MainActivity>, intent: Intent? = null): ActivityController<MainActivity> {
        // The old activity is destroyed first. The application's private containerHolder field
        // then gets a new lazy, so the next read of app.container builds a fresh container through
        // ContainerSelector.create.
        last.pause().stop().destroy()
        TelsaLioApplication::class.java.getDeclaredField("containerHolder").apply { isAccessible = true }
            .set(app, lazy { ContainerSelector.create(app) })
        return launch(intent)
    }
}
