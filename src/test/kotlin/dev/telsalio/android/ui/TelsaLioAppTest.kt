package dev.telsalio.android.ui

import android.content.Intent
import dev.telsalio.android.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each screen route, opened from MainActivity through the app's own container and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class TelsaLioAppTest : AppTestBase() {

    /** Taps [text] until [then] shows: under Robolectric a screen's first touch is at times lost. */
    private fun tapUntil(text: String, then: String) {
        sees(text)
        repeat(3) {
            if (screen.texts().any { text in it }) screen.tap(text)
            if (screen.waitFor(then, 3_000)) return
        }
        sees(then)
    }

    /** Signs in and starts the trial the stand-in offers, until the subscribed app [shows]. */
    private fun startTrial(shows: String, intent: Intent? = null): MainActivity {
        server.offerTrial(30)
        val activity = launch(intent).get()
        tapUntil("Sign in with Google", "Try 30 minutes free")
        tapUntil("Try 30 minutes free", shows)
        return activity
    }

    @Test
    fun updateDetailsOpenSettingsThenRecognition() {
        server.publishRelease(99, "9.9")
        val activity = startTrial("Version 9.9 available", intent = Intent(app, MainActivity::class.java).putExtra("dev.telsalio.android.OPEN_UPDATE_DETAILS", true))
        sees("Settings", "ACCOUNT", "player@example.com", "Version 9.9 available")
        tapUntil("Recognition", "Recognition: GTA 6")
        activity.onBackPressedDispatcher.onBackPressed()
        sees("Version 9.9 available")
    }
}
