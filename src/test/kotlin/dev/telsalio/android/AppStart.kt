/*
 * Starts the app under Robolectric in an 800 by 400 dp landscape window, waits for the first
 * screen, then prints its texts and saves a picture of it.
 */
package dev.telsalio.android

import dev.telsalio.android.ui.AppTestBase
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README's start command, not a test): the stand-in server, then MainActivity under
 * Robolectric; prints the texts on the first screen and saves a picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class AppStart : AppTestBase() {
    @Test
    fun start() {
        launch()
        // Waits until "Welcome" appears, so the output shows the signed-out first screen.
        screen.waitFor("Welcome")
        screen.idle(1000)
        println("TelsaLio is showing:")
        screen.texts().forEach { println("  $it") }
        // The path is relative to the working directory the run starts in.
        screen.screenshot(File("target/start.png"))
        println("Screenshot: target/start.png")
    }
}
