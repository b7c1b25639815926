/*
 * Joins SessionManager, the OkHttp server API and the cloud speech output against a local server.
 * Sign-in goes through the account controller with a built ID token, and a paid order gives the
 * account a subscription. Speech is checked for audio reaching the sink, cache reuse, token
 * refresh, sign-out on a rejected token, a second try when busy, and no request without a
 * subscription. Voice profiles are checked for fetching, reuse from disk and a not-modified
 * answer.
 */
package dev.telsalio.speech

import dev.telsalio.account.ApiResult
import dev.telsalio.account.DefaultAccountController
import dev.telsalio.account.OkHttpServerApi
import dev.telsalio.account.SecretVault
import dev.telsalio.account.SessionManager
import dev.telsalio.account.StoredSession
import dev.telsalio.core.AppWarning
import dev.telsalio.core.AudioChunk
import dev.telsalio.core.AudioSink
import dev.telsalio.core.Gender
import dev.telsalio.core.ResolvedVoice
import dev.telsalio.core.SpeakerRole
import dev.telsalio.core.SpeechEvent
import dev.telsalio.core.SpeechFailure
import dev.telsalio.core.SpeechOutput
import dev.telsalio.core.SpeechRequest
import dev.telsalio.session.GameVoiceProfiles
import dev.telsalio.stubs.StandInServer
import dev.telsalio.stubs.makeIdToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Cloud speech and voice profiles against the stand-in account server, joined as RealAppContainer joins them. */
// Robolectric keeps the coroutine library's look-up of android.os.Build inside its sandbox.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudSpeechTest {
    @get:Rule val folder = TemporaryFolder()
    private val server = StandInServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var api: OkHttpServerApi
    private lateinit var sessions: SessionManager
    /**
     * There is one sink per test, keyed by utterance id, so every line in a test needs its own id.
     */
    private val sink = RecordingSink()

    @Before fun setUp() {
        api = OkHttpServerApi(baseUrl = server.start())
        sessions = SessionManager(api, MemoryVault(), scope)
    }

    @After fun tearDown() {
        scope.cancel()
        server.stop()
    }

    @Test fun speaksLinesFromTheServerAndServesARepeatFromTheCache() {
        signIn(paid = true)
        val output = cloudSpeech()
        assertEquals(emptyList<AppWarning>(), runBlocking { output.prepare() })
        assertEquals(SpeechEvent.Finished, output.say("1", "Привет.").last())
        assertEquals(SpeechEvent.Finished, output.say("2", "Привет, это гораздо более длинная реплика героя.").last())
        val short = sink.audio.getValue("1")
        // The short line must not be silent, with its peak above 0.05, and the longer line must
        // give more than twice its samples.
        assertTrue(short.maxOf { abs(it) } > 0.05f)
        assertTrue(sink.audio.getValue("2").size > 2 * short.size)
        // A repeat of the first text makes no new /speech call, is marked as coming from the
        // cache, and still sends audio to the sink under its new id.
        val calls = server.calls("/speech")
        val again = output.say("3", "Привет.")
        assertEquals(calls, server.calls("/speech"))
        assertTrue((again.first() as SpeechEvent.Started).fromCache)
        assertTrue(sink.audio.getValue("3").isNotEmpty())
    }

    @Test fun anExpiredTokenIsRefreshedAndABadOneSignsOut() {
        signIn(paid = true)
        val output = cloudSpeech()
        runBlocking { output.prepare() }
        server.expireAccessTokens()
        assertEquals(SpeechEvent.Finished, output.say("1", "Да.").last())
        assertEquals(1, server.calls("/auth/refresh"))
        // The expiry lies far ahead, so the bad token is not expired by time. The server's refusal
        // ends in SignedOut, which is also kept as a runtime warning.
        sessions.store(StoredSession("bad", "bad", Long.MAX_VALUE / 2, "player@example.com"))
        assertEquals(SpeechEvent.Failed(SpeechFailure.SignedOut), output.say("2", "Нет.").last())
        assertEquals(setOf(AppWarning.SignedOut), output.runtimeWarnings())
    }

    @Test fun aBusyServerIsAskedTwiceAndAnUnpaidAccountNotAtAll() {
        signIn(paid = true)
        val output = cloudSpeech()
        runBlocking { output.prepare() }
        // With no free speech slots, the output tries twice, then gives up with RateLimited.
        server.speechConcurrency = 0
        assertEquals(SpeechEvent.Failed(SpeechFailure.RateLimited), output.say("1", "Да.").last())
        assertEquals(2, server.calls("/speech"))

        // Signing in another, unpaid user changes the same output: prepare() warns NoSubscription,
        // and speaking fails with no /speech call, so the count stays at 2.
        signIn(paid = false, sub = "unpaid")
        assertEquals(listOf(AppWarning.NoSubscription), runBlocking { output.prepare() })
        assertEquals(SpeechEvent.Failed(SpeechFailure.NoSubscription), output.say("2", "Да.").last())
        assertEquals(2, server.calls("/speech"))
    }

    @Test fun voiceProfilesAreFetchedKeptOnDiskAndReused() {
        signIn(paid = false)
        val directory = File(folder.root, "voice-profiles")
        val problems = mutableListOf<String>()
        // Each call builds a new GameVoiceProfiles over the same directory, so the second one
        // starts with nothing in memory.
        fun profiles() = GameVoiceProfiles(
            source = CloudSpeechFactory.createVoiceProfileSource(session = sessions, baseUrl = server.baseUrl),
            storage = FileVoiceProfileStorage(directory = directory),
            log = { problems += it },
        )
        val first = profiles()
        runBlocking { first.refresh(GAME) }
        val fetched = first.profiles.value.getValue(GAME)
        assertEquals("Algenib", fetched.match("Jason")?.voiceId)

        val second = profiles()
        // loadStored reads only the disk copy: the profiles match while the server has still been
        // called once.
        second.loadStored(GAME)
        assertEquals(fetched, second.profiles.value[GAME])
        assertEquals(1, server.calls("/voice-profiles/$GAME"))
        // The server answers that the stored version is current, so nothing is written again.
        File(directory, "$GAME.json").delete()
        runBlocking { second.refresh(GAME) }
        assertEquals(2, server.calls("/voice-profiles/$GAME"))
        assertEquals(fetched, second.profiles.value[GAME])
        // The deleted file stays gone, the profiles stay in memory, and nothing is logged as a
        // problem.
        assertFalse(File(directory, "$GAME.json").exists())
        assertEquals(emptyList<String>(), problems)
    }

    /**
     * Built as the app builds its speech output, with audio sent to the recording sink and cached
     * files under the temporary folder.
     */
    private fun cloudSpeech(): SpeechOutput = CloudSpeechFactory.create(
        session = sessions,
        baseUrl = server.baseUrl,
        audioSink = sink,
        cacheDir = File(folder.root, "speech"),
        scope = scope,
    )

    /**
     * Signs in through the account controller with a token made for this subject and nonce. For a
     * paid account it then creates an order with the new access token and has the server mark it
     * paid.
     */
    private fun signIn(paid: Boolean, sub: String = "player") = runBlocking {
        val nonce = "nonce-$sub"
        DefaultAccountController(sessions, api, scope).onGoogleToken(makeIdToken(sub, "$sub@example.com", sub, nonce), nonce)
        if (paid) {
            val order = api.createOrder(sessions.accessToken(false)!!, 1) as ApiResult.Success
            server.markPaid(order.value.orderRef)
        }
    }

    /**
     * Speaks one line in a fixed ru-RU male voice and collects every event, failing if the flow
     * does not complete within 30 s.
     */
    private fun SpeechOutput.say(id: String, text: String): List<SpeechEvent> = runBlocking {
        val voice = ResolvedVoice("ru-RU-Chirp3-HD-Charon", "Charon", Gender.Male, 0.0, 1.0)
        withTimeout(30_000) { speak(SpeechRequest(id, text, voice, SpeakerRole.Main)).toList() }
    }

    private class MemoryVault : SecretVault {
        private var value: String? = null
        override fun read() = value
        override fun write(value: String) = true.also { this.value = value }
        override fun delete() = true.also { value = null }
    }

    /** Keeps what each line sends to the speaker. */
    private class RecordingSink : AudioSink {
        val audio = ConcurrentHashMap<String, FloatArray>()
        override fun begin(utteranceId: String, pitchSemitones: Double, rate: Double, gain: Double) = Unit
        override fun enqueue(chunk: AudioChunk, utteranceId: String) {
            // Chunks of one utterance are appended in arrival order, so each id maps to all of its
            // audio.
            audio.merge(utteranceId, chunk.samples) { a, b -> a + b }
        }
        /**
         * whenDrained runs at once, so a line ends as soon as its last chunk is queued.
         */
        override fun finish(utteranceId: String, whenDrained: () -> Unit) = whenDrained()
        override fun cancel(utteranceId: String) = Unit
        override fun start() = Unit
        override fun stop() = Unit
        override fun setGain(utteranceId: String, gain: Double) = Unit
        override fun setTempo(utteranceId: String, tempo: Double?, rampSeconds: Double) = Unit
        override fun setRate(rate: Double) = Unit
        override fun setVolume(volume: Double) = Unit
    }

    private companion object {
        const val GAME = "gta6"
    }
}
