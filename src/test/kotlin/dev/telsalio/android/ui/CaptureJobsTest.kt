/*
 * Runs capture, calibration, zone, live-text, dubbing and month-limit cases through MainActivity,
 * feeding the camera drawn bitmaps. picture paints subtitle rows on a black 1080 by 1920 frame.
 * showing hands that frame to StandInCamera over and over while the screen idles, until a
 * condition holds. Profiles are written to profiles.json through JsonProfileStore before the app
 * starts and read back the same way afterwards, so the tests check what a later start would load.
 * Each test installs the camera before its body and stops the dub and reading-preview controllers
 * after it.
 */
package dev.telsalio.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.speech.tts.TextToSpeech
import androidx.compose.ui.geometry.Offset
import dev.telsalio.android.MainActivity
import dev.telsalio.android.ui.camera.nextZoomStep
import dev.telsalio.core.PixelRect
import dev.telsalio.core.SubtitleAlignment
import dev.telsalio.core.SubtitleRegion
import dev.telsalio.core.VoiceLanguage
import dev.telsalio.session.JsonProfileStore
import dev.telsalio.session.ProfileState
import dev.telsalio.speech.FileVoiceProfileStorage
import dev.telsalio.stubs.StandInCamera
import dev.telsalio.stubs.StandInGoogleSignIn
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech

/** Capture and dubbing, and runs that meet the month limit or a changed recognition setting, from MainActivity with frames drawn in front of the stand-in camera. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureJobsTest : AppTestBase() {
    /**
     * These are getters rather than stored values, so each use reads the application and container
     * as they are in the running test.
     */
    private val gateway get() = app.container.cameraGateway
    private val profiles get() = File(app.filesDir, "profiles.json")

    /**
     * Runs before the test body, so the camera is in place before any launch.
     */
    @Before
    fun camera() {
        StandInCamera.install(app)
    }

    /** Ends what the test left running. */
    @After
    fun stopCapture() = app.container.run { dubController.stop(); readingPreviewController.stop() }

    /** Signs in and takes the offered trial; the camera is allowed beforehand when [granted]. */
    private fun openCamera(granted: Boolean = true): ActivityController<MainActivity> {
        // Granting beforehand skips the app's request. Without it the app asks, as
        // cameraPermissionThenPreviewAndZoom shows.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return startTrial()
    }

    /** An upright camera picture of the game: subtitle [lines] (speaker: text), white serif on black, in its lower part. */
    private fun picture(vararg lines: String) = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888).apply {
        val paint = Paint().apply { color = Color.WHITE; textSize = 52f; isAntiAlias = true; typeface = Typeface.SERIF }
        Canvas(this).run {
            drawColor(Color.BLACK)
            // Rows sit at baselines 1580, 1670 and so on, 90 pixels apart and 60 pixels from the
            // left edge. With no lines the frame stays plain black.
            lines.forEachIndexed { i, line -> drawText(line, 60f, 1580f + i * 90f, paint) }
        }
    }

    /** Keeps [picture] in front of the camera until [condition] holds. */
    private fun showing(picture: Bitmap, condition: () -> Boolean) {
        // This 60-second limit counts wall time, unlike ScreenDriver's waits, which count the
        // app's idled time.
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out on ${screen.texts()}" }
            // The frame is shown again on every round, so each new camera read gets it.
            StandInCamera.show(picture)
            screen.idle(200)
        }
    }

    /** The game profile as a player left it: Latin-script subtitles and the zone [zone]. */
    private fun savedProfile(zone: PixelRect?) {
        // The store writes profiles.json before any launch, so the app's first read finds this
        // profile. A null zone saves no region, which leaves calibration to make one.
        JsonProfileStore(profiles, "GTA 6").apply {
            load()
            clearLanguagePreselection()
            changeRecognition { it.copy(subtitleLanguage = VoiceLanguage.french) }
            zone?.let { saveRegion(SubtitleRegion(it, 1080, 1920, 90, 1f, 44f, SubtitleAlignment.Centered, 1L)) }
        }
    }

    /** The region the game profile on disk holds, read as the next start reads it. */
    private fun storedRegion() =
        (JsonProfileStore(profiles, "GTA 6").apply { load() }.state.value as ProfileState.Ready).profile.region

    /**
     * Texts are awaited one after another, each with the picture kept in view. A part of a shown
     * text counts.
     */
    private fun seesWhile(picture: Bitmap, vararg texts: String) = texts.forEach { text -> showing(picture) { screen.texts().any { text in it } } }

    /**
     * Waits while showing a black frame, so no subtitle is recognised in the meantime.
     */
    private fun waitUntil(condition: () -> Boolean) = showing(picture(), condition)

    /** Calibrates from frames with two subtitle rows, choosing both lines, up to the saved overlay. */
    private fun calibrate() {
        tap("Calibrate")
        sees("Play until a few lines of dialogue go by")
        // "Lines: 2" shows once both drawn rows are seen. The taps on "harbor" and "be there" then
        // pick each row by a part of its text.
        seesWhile(picture(ARVID, NORA), "Lines: 2")
        tap("Next")
        sees("Pick the subtitle lines")
        tap("harbor")
        tap("be there")
        tap("Done")
        sees("Zone saved")
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    fun monthLimitReachedInARunOffersTheTariffs() {
        savedProfile(ZONE)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        subscribe()
        // The usage is raised only after paying, so the next run's start meets the limit and
        // offers the top-up.
        server.setMonthUsage(StandInGoogleSignIn.account.sub, 1000.0)
        tap("Start")
        seesWhile(picture(ARVID), "Monthly hours used up", "+10 h for $3")
        tap("+10 h for $3")
        sees("TOP UP HOURS")
    }

    @Test
    fun recognitionSettingChangedIsUsedByTheNextRun() {
        savedProfile(ZONE)
        val activity = openCamera().get()
        // Each label is awaited and clicked in turn, and the last click switches the setting. The
        // two back presses then return to the camera screen.
        listOf("Settings", "Recognition", "Name before the line").forEach { sees(it); screen.click(it) }
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed(); screen.idle() }
        tap("Start")
        // Without speaker labels the name stays part of the spoken line.
        seesWhile(picture(ARVID), ARVID)
    }

    @Test
    fun cameraPermissionThenPreviewAndZoom() {
        val activity = openCamera(granted = false).get()
        tap("Continue")
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric records the request without answering it, so the test grants the permission
        // and hands the result to the activity itself.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        sees("Calibrate", "1.0×")
        // The preview binds the camera, whose zoom state then gives the range.
        waitUntil { gateway.zoomRange.endInclusive > 1f }
        // The first finger moves from (0.2, 0.4) to (0.15, 0.3) and the second from (0.3, 0.55) to
        // (0.35, 0.65). The fingers spread apart, so the zoom rises above 1.1.
        screen.gesture(Offset(0.2f, 0.4f) to Offset(0.15f, 0.3f), Offset(0.3f, 0.55f) to Offset(0.35f, 0.65f))
        waitUntil { gateway.zoomRatio.value > 1.1f }
        val pinched = gateway.zoomRatio.value
        tap("×")
        // The × button must land exactly on nextZoomStep of the pinched ratio, compared with ==.
        waitUntil { gateway.zoomRatio.value == nextZoomStep(pinched) }
    }

    @Test
    fun zoneMovedAndSavedIntoTheProfile() {
        savedProfile(ZONE)
        openCamera()
        tap("Zone")
        sees("Drag the frame over the subtitle line")
        // The zone's centre, dragged up a fifth of the picture.
        screen.gesture(Offset(0.5f, 0.83f) to Offset(0.5f, 0.63f))
        tap("Save zone")
        sees("Calibrate")
        val region = storedRegion()!!
        // The top must have moved into 1000..1350 while the width stays ZONE's, which shows the
        // drag moved the zone rather than resizing it.
        assertTrue("${region.box}", region.box.top in 1000..1350 && region.box.width == ZONE.width)
    }

    @Test
    fun calibrationSavesTheRegion() {
        savedProfile(null)
        openCamera()
        calibrate()
        val region = storedRegion()!!
        // The two drawn rows have baselines 1580 and 1670, so a region around them starts in
        // 1450..1600.
        assertTrue("${region.box}", region.box.top in 1450..1600)
    }

    @Test
    fun liveTextShowsTheRecognisedLinesUntilStop() {
        savedProfile(null)
        openCamera()
        calibrate()
        tap("Done")
        seesWhile(picture(ARVID, NORA), "Meet me at the harbor", "I will be there")
        tap("Stop")
        sees("Calibrate")
        // The !! fails if the preview state is null. Otherwise the state must show no run after
        // Stop.
        assertTrue(!app.container.readingPreviewController.state.value!!.isRunning)
    }

    @Test
    fun runSpeaksTheCueAndStopsOnStopAndInTheBackground() {
        savedProfile(ZONE)
        val activity = openCamera()
        val received = AtomicInteger()
        // The listener may be called off the test thread, so the byte count sits in an
        // AtomicInteger. Any written audio counts.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> received.addAndGet(data.size) }
        tap("Start")
        seesWhile(picture(ARVID), "ARVID", "Meet me at the harbor", "LOG")
        waitUntil { received.get() > 0 }
        // Audio reaching AudioTrack together with at least one /speech call shows that the line
        // was spoken through the server.
        assertTrue(server.calls("/speech") > 0)
        // With no touch for a while the dimmer turns the screen down.
        waitUntil { activity.get().window.attributes.screenBrightness == 0.01f }
        sees("Tap to wake")
        tap("STOP")
        // The first tap may only wake the dimmed screen.
        if (!screen.waitFor("Calibrate", 2_000)) tap("STOP")
        sees("Calibrate")
        assertTrue(!app.container.dubController.state.value.isRunGoing)
        // A run started again must end once the activity is paused and stopped, as when the app
        // goes to the background.
        tap("Start")
        waitUntil { app.container.dubController.state.value.isRunGoing }
        activity.pause().stop()
        waitUntil { !app.container.dubController.state.value.isRunGoing }
    }

    @Test
    fun aServerLostDuringARunIsAnnouncedInTheAppLanguage() {
        // Marks English as available to the shadow engine; the final check of the engine's
        // language relies on this.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        savedProfile(ZONE)
        openCamera()
        tap("Start")
        sees("Waiting for subtitles")
        // The server stops after the run has started, so the loss happens mid-run.
        server.stop()
        // Yields null until an engine exists and has spoken.
        val spoken = { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } }
        seesWhile(picture(ARVID), "Server unreachable")
        // The announcement waits until the line has gone from the screen.
        showing(picture()) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // The phone's speech engine comes up.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { spoken() != null }
        assertEquals("No connection to the dubbing server.", spoken())
        assertEquals("en", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentLanguage.language)
    }

    @Test
    fun voiceProfileAndLanguagesCachedOnDiskAndUsedByARun() {
        savedProfile(ZONE)
        openCamera()
        sees("Start")
        // Reads the same directory the app caches in, with a callback that does nothing.
        val storage = FileVoiceProfileStorage(File(app.filesDir, "voice-profiles")) {}
        // Both caches must be written while the camera screen is open, before any run.
        waitUntil { storage.load(GAME) != null && File(app.filesDir, "languages.json").exists() }
        assertEquals("2", storage.load(GAME)!!.version)
        assertTrue(server.calls("/languages") > 0)
        // A run's start asks again with the version it holds: the answer "unchanged" writes no file.
        File(app.filesDir, "voice-profiles/$GAME.json").delete()
        val asked = server.calls("/voice-profiles/$GAME")
        // The line plays, and so shows as the current one, until its voice has been seen.
        val seen = CountDownLatch(1)
        // Every audio write blocks until the latch opens or 30 s pass, so the line stays current
        // while its voice label is read. countDown then releases it.
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> seen.await(30, TimeUnit.SECONDS) }
        tap("Start")
        // Jay is an alias of the profile's Jason.
        seesWhile(picture(JAY), "Voice: Algenib")
        seen.countDown()
        // The count has grown, so the run asked again. With the file still absent, the answer
        // wrote nothing.
        assertTrue(server.calls("/voice-profiles/$GAME") > asked)
        assertEquals(null, storage.load(GAME))
    }

    private companion object {
        const val GAME = "gta6"
        const val ARVID = "Arvid: Meet me at the harbor"
        const val JAY = "Jay: Meet me at the harbor"
        const val NORA = "Nora: I will be there"
        val ZONE = PixelRect(40, 1500, 1000, 200)
    }
}
