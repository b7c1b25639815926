/*
 * Publishes a newer release, launches MainActivity asking for update details, and checks three
 * screens in turn: settings with the account and update notice first, then the recognition page
 * opened from there, then the notice again after going back.
 */
package dev.telsalio.android.ui

import android.content.Intent
import dev.telsalio.android.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Update details asked for at launch (the OPEN_UPDATE_DETAILS extra), from MainActivity through the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class TelsaLioAppTest : AppTestBase() {

    @Test
    fun updateDetailsOpenSettingsThenRecognition() {
        server.publishRelease(99, "9.9")
        val activity = startTrial(Intent(app, MainActivity::class.java).putExtra("dev.telsalio.android.OPEN_UPDATE_DETAILS", true)).get()
        sees("Settings", "ACCOUNT", "player@example.com", "Version 9.9 available")
        screen.click("Recognition")
        sees("Recognition: GTA 6")
        // Back must land on settings again, not leave the app.
        activity.onBackPressedDispatcher.onBackPressed()
        sees("Version 9.9 available")
    }
}
