/*
 * Changes voice, game-profile, recognition and interface-language settings from the settings pages
 * of a user on the offered trial, then checks what the app stored. Every test opens the pages
 * through openSettings, which grants the camera, installs StandInCamera and runs startTrial before
 * pressing the tab. Stored values are read back through fresh JsonSettingsStore,
 * SettingsRepository and JsonProfileStore instances, as the next start would read them. until
 * waits for them because the files may lag behind the screen. The voice test also inspects the
 * AudioTrack that plays the preview.
 */
package dev.telsalio.android.ui

import android.Manifest
import android.media.AudioTrack
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import dev.telsalio.core.EngineConfig
import dev.telsalio.core.GameCharacter
import dev.telsalio.core.Gender
import dev.telsalio.core.GenderSource
import dev.telsalio.core.RecognitionSettings
import dev.telsalio.core.VoiceChoice
import dev.telsalio.session.JsonProfileStore
import dev.telsalio.session.JsonSettingsStore
import dev.telsalio.session.ProfileState
import dev.telsalio.session.SettingsRepository
import dev.telsalio.stubs.StandInCamera
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers

/** The settings jobs, run from MainActivity by a subscribed user through the stand-ins. */
// A tablet held sideways, the layout the settings pages are made for.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SettingsJobsTest : AppTestBase() {
    /** A character met in an earlier run, saved by the app's own profile store before the app starts. */
    private fun metMia() = JsonProfileStore(File(app.filesDir, "profiles.json"), "GTA 6").run {
        load()
        // The character is saved before launch with Gender.Male, so the game-tab test can see its
        // press of Female stored.
        saveCharacters(listOf(GameCharacter("mia", "Mia", Gender.Male, GenderSource.Manual, VoiceChoice.Auto, 0, 0.0, 1.0, true, false)))
    }

    private fun openSettings(tab: String) = run {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.install(app)
        startTrial().also {
            press("Settings")
            // Settings opens on General, so that tab needs no second press.
            if (tab != "General") press(tab)
        }
    }

    /** Presses the control that holds [text] through its click action (Robolectric's touches miss the settings rail). */
    private fun press(text: String) = sees(text).also { screen.click(text) }

    /** The settings and the profiles as the app's own stores read them at the next start. */
    private fun keptSettings() = SettingsRepository(JsonSettingsStore(File(app.filesDir, "settings.json"))).apply { load() }.settings.value

    /**
     * Each call makes a new store, so every read reflects the file at that moment.
     */
    private fun keptProfiles() = JsonProfileStore(File(app.filesDir, "profiles.json"), "GTA 6").apply { load() }

    private fun keptRecognition() = (keptProfiles().state.value as ProfileState.Ready).profile.recognition

    @Test
    fun voiceSettingsAreKeptAndReachTheSpeech() {
        metMia()
        openSettings("Voice")
        screen.slide("Volume", 40f)
        screen.slide("Speech speed", 1.2f)
        press("Smart tempo")
        press("Narrator")
        sees("40%", "1.20×")
        // 0.4 is the 40% slider value as a fraction. Both pressed toggles are expected off.
        val expected = listOf(0.4, 1.2, false, false)
        // The rate is rounded to two places to absorb float noise: 1.2f widens to
        // 1.2000000476837158, times 100 rounds to 120, and divided by 100.0 gives back 1.2.
        val kept = { keptSettings().run { listOf(volume, Math.round(rateMultiplier * 100) / 100.0, smartTempoEnabled, narratorEnabled) } }
        until { kept() == expected }
        assertEquals(expected, kept())

        val tracks = mutableSetOf<AudioTrack>()
        // Records each distinct track that is written to. The set is synchronized because writes
        // may come from another thread.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, _, _ -> synchronized(tracks) { tracks += track } }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            press("Game")
            press("Preview")
            assertTrue(screen.waitFor("Playing…"))
            assertTrue(screen.waitFor("Preview", 30_000))
            // single() fails unless exactly one track played the preview.
            val track = synchronized(tracks) { tracks.single() }
            // The 40% volume times the gain of a background character's voice.
            assertEquals(0.4 * EngineConfig.standard.backgroundGain, ReflectionHelpers.getField<Float>(track, "mLeftVolume").toDouble(), 0.01)
            // The track's speed must carry the 1.2 speech speed.
            assertEquals(1.2f, track.playbackParams.speed, 0.01f)
        } finally {
            // Removed in finally so the listener does not outlive this test.
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun genderAndGameProfilesAreKept() {
        metMia()
        openSettings("Game")
        press("Female")
        // Creates Mine from scratch and Copy from the other profile, renames Copy and deletes it,
        // then selects the first profile again, leaving two profiles.
        press("New profile")
        screen.type("Profile name", "Mine")
        press("Save")
        sees("Mine")
        press("New profile")
        screen.type("Profile name", "Copy")
        press("GTA 6")
        press("Save")
        sees("Copy")
        press("Rename")
        screen.type("Copy", "Renamed")
        press("Save")
        sees("Renamed")
        press("Delete")
        sees("Delete \"Renamed\"?")
        press("Delete")
        press("GTA 6")
        // Waits for both the list and the active profile, each read through a new store.
        until { keptProfiles().summaries.value.map { it.name } == listOf("GTA 6", "Mine") && keptProfiles().state.value.let { it is ProfileState.Ready && it.profile.name == "GTA 6" } }
        assertEquals(listOf("GTA 6", "Mine"), keptProfiles().summaries.value.map { it.name })
        val active = (keptProfiles().state.value as ProfileState.Ready).profile
        assertEquals("GTA 6" to Gender.Female, active.name to active.characters.single().gender)
        // The dialogs keep Save off for a blank name; the controller itself refuses one too.
        app.container.settingsController.createProfile(" ")
        sees("Profile not saved")
        // The problem clears without further action, and the test waits for that before ending.
        until { app.container.settingsController.state.value.problem == null }
        // The snackbar's exit animation ends before the test does: a frame left pending stalls the next test's screens.
        screen.idle(1000)
    }

    @Test
    fun recognitionSettingsAreKeptAndReset() {
        openSettings("Recognition")
        press("Names in capitals")
        screen.slide("Confirm frames", 4f)
        sees("Confirm frames")
        // Only the pressed toggle and the slid value differ from RecognitionSettings.gta6.
        val changed = RecognitionSettings.gta6.copy(capitalsRuleEnabled = false, confirmFrames = 4)
        until { keptRecognition() == changed }
        assertEquals(changed, keptRecognition())
        press("Reset")
        sees("Restore the default values?")
        press("Reset")
        // After Reset, the stored recognition must equal RecognitionSettings.gta6 again.
        until { keptRecognition() == RecognitionSettings.gta6 }
        assertEquals(RecognitionSettings.gta6, keptRecognition())
    }

    @Test
    fun interfaceLanguageChangesTheTexts() {
        val first = openSettings("General")
        try {
            press("Русский")
            press("Save")
            // The tag shows that the choice reached AppCompat's application locales.
            assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
            // The system then starts the app's screen again in that locale (Robolectric's LocaleManager only keeps it).
            first.pause().stop().destroy()
            // "+ru" adds the ru qualifier to the current configuration, so the new activity's
            // resources resolve in Russian.
            RuntimeEnvironment.setQualifiers("+ru")
            launch()
            sees("Калибровка", "Настройки")
        } finally {
            // Cleared in finally so the chosen locale does not carry into later tests.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }
}
