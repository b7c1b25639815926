/*
 * Runs dubbing end to end through the real Latin OCR. One test gives a profile French subtitles, a
 * saved region and a character with a fixed voice, then starts DefaultDubController. It pushes
 * drawn subtitle frames through the fake camera until the recording output gets a request, then
 * stops. The other test drives DubSession with a recognizer that always throws and restarts it
 * once, checking each run's failure time and that only the manual stop ends a run. Both tests
 * share the camera and output objects below.
 */
package dev.telsalio.session

import dev.telsalio.core.Announcement
import dev.telsalio.core.AnnouncementPlayer
import dev.telsalio.core.AppSettings
import dev.telsalio.core.AppWarning
import dev.telsalio.core.CloudVoiceCatalog
import dev.telsalio.core.CurrentLine
import dev.telsalio.core.DubEngine
import dev.telsalio.core.GameCharacter
import dev.telsalio.core.GameProfile
import dev.telsalio.core.Gender
import dev.telsalio.core.GenderSource
import dev.telsalio.core.LogDecision
import dev.telsalio.core.LogEntry
import dev.telsalio.core.OcrModel
import dev.telsalio.core.PixelImage
import dev.telsalio.core.PixelRect
import dev.telsalio.core.RecognitionFailure
import dev.telsalio.core.RecognitionScope
import dev.telsalio.core.RecognizedLine
import dev.telsalio.core.SpeechEngine
import dev.telsalio.core.SpeechEvent
import dev.telsalio.core.SpeechFailure
import dev.telsalio.core.SpeechOutput
import dev.telsalio.core.SpeechRequest
import dev.telsalio.core.SubtitleAlignment
import dev.telsalio.core.SubtitleRegion
import dev.telsalio.core.TextRecognizer
import dev.telsalio.core.VoiceChoice
import dev.telsalio.core.VoiceLanguage
import dev.telsalio.ocr.ModelFiles
import dev.telsalio.ocr.PaddleTextRecognizer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A dub run from camera frames to speech, through the real OCR, as RealAppContainer joins it. */
// Robolectric keeps the coroutine library's look-up of android.os.Build inside its sandbox.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DubRunTest {
    @get:Rule val folder = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After fun tearDown() = scope.cancel()

    /** The saved region: a 1000 by 120 box low in a 1280 by 720 picture. */
    private val region = SubtitleRegion(PixelRect(140, 560, 1000, 120), 1280, 720, 0, 1f, 44f, SubtitleAlignment.Centered, 1L)

    @Test fun aDrawnSubtitleIsSpokenInTheCharactersVoiceAndTheRunStops() {
        // The file does not exist yet, so load() yields just the built-in profile, which the next
        // calls change.
        val profiles = JsonProfileStore(File(folder.root, "profiles.json"), "GTA 6").apply { load() }
        profiles.changeRecognition { it.copy(subtitleLanguage = VoiceLanguage.french) }
        profiles.saveRegion(region)
        // Arvid's gender is set by hand and his voice is fixed, so the voice of the spoken request
        // must come from this entry.
        profiles.saveCharacters(
            listOf(GameCharacter("arvid", "Arvid", Gender.Male, GenderSource.Manual, VoiceChoice.Fixed("Umbriel"), 0, 0.0, 1.0, true, true)),
        )
        // One real recognizer serves every model asked for, and it is closed at the end of the
        // test.
        val latin = PaddleTextRecognizer.create(ModelFiles.load(OcrModel.Latin))
        val controller = DefaultDubController(
            frameSource = camera,
            recognizers = object : RecognizerProvider {
                override fun get(model: OcrModel): TextRecognizer = latin
            },
            profileStore = profiles,
            settings = SettingsRepository(JsonSettingsStore(File(folder.root, "settings.json"))),
            output = output,
            focus = object : AudioFocus {
                override fun acquire(onLost: () -> Unit) = true
                override fun release() = Unit
            },
            scope = scope,
            ioDispatcher = Dispatchers.IO,
            newId = { UUID.randomUUID().toString() },
            announcements = object : AnnouncementPlayer {
                override fun play(announcement: Announcement, onDone: () -> Unit) = onDone()
                override fun cancel() = Unit
            },
        )
        // The controller may not be ready to start right after construction, so the test polls for
        // canStart.
        waitUntil { controller.state.value.canStart }
        controller.start()
        // The camera may be started after start() returns, so the test waits for the handler.
        waitUntil { camera.handler != null }
        val frame = subtitleFrame("Arvid: Meet me at the harbor")
        var time = 0.0
        // A line is spoken only once it is seen again and confirmed. Frames therefore keep
        // arriving 0.2 s apart in frame time, with each poll also sleeping 20 ms, until a request
        // shows up.
        waitUntil {
            camera.handler!!.onFrame(CameraFrame(frame, 1280, 720, 0, 1f, time))
            time += 0.2
            output.requests.isNotEmpty()
        }
        val request = output.requests.first()
        // The Arvid: label is taken off, so only the words are spoken.
        assertEquals("Meet me at the harbor", request.text)
        assertEquals("Umbriel", CloudVoiceCatalog.displayName(request.voice.voiceId))

        controller.stop()
        // Stopping finishes asynchronously; once it has, the status is Stopped and both the camera
        // and the output have been shut down.
        waitUntil { !controller.isRunning() }
        assertEquals(DubStatus.Stopped, controller.state.value.status)
        assertTrue(camera.isStopped && output.isShutDown)
        latin.close()
    }

    @Test fun aRestartedSessionTimesItsOwnRecognitionFailures() {
        val ends = CopyOnWriteArrayList<SessionEnd>()
        val failures = CopyOnWriteArrayList<LogEntry>()
        // Every recognize call throws, so each frame ends as a SkippedRecognizerError log entry
        // instead of lines.
        val failing = object : RecognizerProvider {
            override fun get(model: OcrModel) = object : TextRecognizer {
                override fun recognize(image: PixelImage, scope: RecognitionScope): List<RecognizedLine> =
                    throw RecognitionFailure("The model is not loaded")
            }
        }
        val listener = object : DubSessionListener {
            override fun onLines(active: List<CurrentLine>, waiting: List<CurrentLine>) = Unit
            override fun onEnded(reason: SessionEnd) { ends += reason }
            override fun onSpeechStarted(isFromCache: Boolean) = Unit
            override fun onSpeechFailed(failure: SpeechFailure) = Unit
            override fun onCharacters(profile: GameProfile) = Unit
            override fun onLog(entry: LogEntry) { if (entry.decision == LogDecision.SkippedRecognizerError) failures += entry }
        }
        val engine = DubEngine(GameProfile("gta6", "GTA 6"), AppSettings(), { UUID.randomUUID().toString() })
        val session = DubSession(camera, failing, output, engine, region, scope, listener)
        val frame = subtitleFrame("Meet me at the harbor")

        // The first run ends by hand while recognition fails; the next one fails a minute later.
        session.start(AppSettings())
        // Nothing is awaited in this test. The handler must be in place when start() returns, and
        // both failures must be logged by the time the assertions run.
        camera.handler!!.onFrame(CameraFrame(frame, 1280, 720, 0, 1f, 0.0))
        session.stop()
        session.start(AppSettings())
        camera.handler!!.onFrame(CameraFrame(frame, 1280, 720, 0, 1f, 60.0))

        // The failing frames add log entries but no SessionEnd; only the manual stop ends a run.
        assertEquals(listOf(SessionEnd.Stopped), ends)
        // Each entry carries its frame's time: 0.0 for the first run and 60.0 for the second.
        assertEquals(listOf(0.0, 60.0), failures.map { it.time })
    }

    /** White subtitle text on black, the size of the saved region. */
    private fun subtitleFrame(text: String): PixelImage {
        // At 3 bytes per pixel, the array holds 1000 * 120 * 3 = 360000 bytes in B, G, R order.
        val image = BufferedImage(1000, 120, BufferedImage.TYPE_3BYTE_BGR)
        image.createGraphics().run {
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            color = Color.WHITE
            font = Font(Font.SERIF, Font.PLAIN, 52)
            drawString(text, 60, 75)
            dispose()
        }
        return PixelImage(image.width, image.height, (image.raster.dataBuffer as DataBufferByte).data)
    }

    /**
     * Polls every 20 ms and fails with Timed out after 30 s. The condition may act as well as
     * test, as the frame-sending loop does.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Accepts every start, keeps the handler so the test can push frames, and records stop. The
     * fields are volatile because session threads write them while the test thread reads them.
     */
    private val camera = object : FrameSource {
        @Volatile var handler: FrameHandler? = null
        @Volatile var isStopped = false
        override fun start(request: FrameRequest, handler: FrameHandler) = true.also { this.handler = handler }
        override fun stop() { isStopped = true }
        override fun lockFocusAt(centerX: Float, centerY: Float) = Unit
        override fun unlockFocus() = Unit
        override val zoomRatio = MutableStateFlow(1f)
        override val isLandscape = MutableStateFlow(true)
    }

    /** Speaks nothing: keeps each request and answers that it was played. */
    private val output = object : SpeechOutput {
        val requests = CopyOnWriteArrayList<SpeechRequest>()
        @Volatile var isShutDown = false
        override suspend fun prepare(): List<AppWarning> = emptyList()
        override fun runtimeWarnings(): Set<AppWarning> = emptySet()
        override fun speak(request: SpeechRequest): Flow<SpeechEvent> {
            requests += request
            // Each line plays at once: Started, not from the cache, then Finished, so the engine
            // sees every line end immediately.
            return flowOf(SpeechEvent.Started(0.0, 0.0, SpeechEngine.Gemini, false), SpeechEvent.Finished)
        }
        override fun prefetch(request: SpeechRequest) = Unit
        override fun setRateMultiplier(rate: Double) = Unit
        override fun setVolume(volume: Double) = Unit
        override fun setGeminiEnabled(enabled: Boolean) = Unit
        override fun setTempo(lineId: String, tempo: Double?, rampSeconds: Double) = Unit
        override fun stop() = Unit
        override fun shutDown() { isShutDown = true }
    }
}
