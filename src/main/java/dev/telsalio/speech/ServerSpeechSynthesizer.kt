/*
 * Speaks text through an HTTP server and streams the reply back as PCM chunks. prepare checks the
 * profile endpoint with a bearer token. synthesize posts JSON to the speech endpoint and passes
 * each decoded audio frame to the caller's callback. A semaphore caps how many synthesize calls
 * run at once, and inside each permit the loop allows one token refresh after a 401 and one wait
 * after a busy 429. Each attempt runs a watchdog coroutine that shares a FirstAudioWatch with the
 * reader, and it cancels the HTTP call if no audio arrives before firstAudioTimeoutMilliseconds.
 * Every other server status or error code is mapped to a SpeechSynthesisError.
 */
package dev.telsalio.speech

import dev.telsalio.core.AccessTokenSource
import dev.telsalio.core.AudioChunk
import dev.telsalio.core.CloudVoiceCatalog
import dev.telsalio.core.EngineConfig
import dev.telsalio.core.SpeechSynthesisError
import dev.telsalio.core.SpeechSynthesizer
import dev.telsalio.core.SynthesisReceipt
import dev.telsalio.core.SynthesisRequest
import dev.telsalio.core.VoiceLanguage

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Speaks through the server: sends the text, the voice and the delivery style and
 * streams back PCM audio.
 *
 * The session is checked before the first phrase, the first audio has a deadline after
 * which the call is cancelled, and requests run concurrently up to the configured limit.
 */
public class ServerSpeechSynthesizer(
    private val tokens: AccessTokenSource,
    private val baseUrl: String,
    client: OkHttpClient = OkHttpClient(),
    config: EngineConfig = EngineConfig.standard,
    internal val firstAudioTimeoutMilliseconds: Long =
        (config.serverFirstAudioTimeoutSeconds * MILLISECONDS_PER_SECOND).toLong(),
    private val busyRetryDelayMilliseconds: Long =
        (config.busyRetryDelaySeconds * MILLISECONDS_PER_SECOND).toLong(),
) : SpeechSynthesizer {

    /**
     * Derived from the caller's client with a 20-second read timeout, which bounds each wait for
     * the next bytes of the stream rather than the whole call; the first-audio watchdog is the
     * separate, shorter bound.
     */
    private val streamClient: OkHttpClient =
        client.newBuilder().readTimeout(STREAM_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()
    /**
     * The account check is a small request, so the whole call is capped at 5 seconds.
     */
    private val warmUpClient: OkHttpClient =
        client.newBuilder().callTimeout(WARM_UP_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()

    /**
     * Callers beyond serverMaximumInFlight suspend in synthesize until a running request releases
     * its permit.
     */
    private val requestPermits: Semaphore = Semaphore(config.serverMaximumInFlight)

    // Checks the session and the subscription before the first phrase.
    override suspend fun prepare() {
        // A malformed base address fails as Transport before any token is fetched.
        val url = "$baseUrl$ME_PATH".toHttpUrlOrNull()
            ?: throw SpeechSynthesisError.Transport("bad address")
        // The first try passes false; true is passed only after the server answered 401.
        var token = tokens.accessToken(false) ?: throw SpeechSynthesisError.SignedOut()
        var retried = false
        // At most two requests are made. checkAccount throws for every status except 200 and 401,
        // so a non-401 result here means 200 with an active subscription; a second 401 becomes
        // SignedOut.
        while (true) {
            val request = Request.Builder()
                .url(url).header(AUTHORIZATION, "$BEARER_PREFIX$token").build()
            val code: Int = try {
                // Network failures surface as Transport, while errors thrown by checkAccount
                // propagate unchanged.
                warmUpClient.newCall(request).awaitResponse { it.checkAccount() }
            } catch (error: java.io.IOException) {
                throw SpeechSynthesisError.Transport(error.safeMessage(null))
            }
            if (code != HTTP_UNAUTHORIZED) return
            if (retried) throw SpeechSynthesisError.SignedOut()
            token = tokens.accessToken(true) ?: throw SpeechSynthesisError.SignedOut()
            retried = true
        }
    }

    override suspend fun synthesize(
        request: SynthesisRequest,
        onChunk: (AudioChunk) -> Unit,
    ): SynthesisReceipt {
        // The permit is held across token refreshes and the busy delay, and withPermit releases it
        // on return, on exception and on cancellation.
        return requestPermits.withPermit {
            synthesizeInTurn(request, onChunk)
        }
    }

    private suspend fun synthesizeInTurn(
        request: SynthesisRequest,
        onChunk: (AudioChunk) -> Unit,
    ): SynthesisReceipt {
        var token = tokens.accessToken(false) ?: throw SpeechSynthesisError.SignedOut()
        var tokenRetried = false
        var busyRetried = false
        // Each retry kind is allowed once, so there are at most three attempts. For example, a 401
        // refreshes the token, then a busy 429 waits, and a further 401 or busy ends in SignedOut
        // or RateLimited.
        while (true) {
            when (val outcome = attempt(request, token, onChunk)) {
                is Outcome.Done -> return outcome.receipt
                Outcome.Unauthorized -> {
                    if (tokenRetried) throw SpeechSynthesisError.SignedOut()
                    token = tokens.accessToken(true)
                        ?: throw SpeechSynthesisError.SignedOut()
                    tokenRetried = true
                }
                Outcome.Busy -> {
                    if (busyRetried) throw SpeechSynthesisError.RateLimited()
                    // Cancelling the caller during this wait cancels the delay, and no retry
                    // follows.
                    delay(busyRetryDelayMilliseconds)
                    busyRetried = true
                }
            }
        }
    }

    private suspend fun attempt(
        speech: SynthesisRequest,
        token: String,
        onChunk: (AudioChunk) -> Unit,
    ): Outcome {
        val call = streamClient.newCall(buildRequest(speech, token))
        val watch = FirstAudioWatch()
        // coroutineScope makes the watchdog a child of this attempt, so the scope cannot finish
        // until the watchdog is cancelled or done.
        return coroutineScope {
            val watchdog = launch {
                delay(firstAudioTimeoutMilliseconds)
                // The call is cancelled only when expire reports true, and cancelling the call
                // makes the pending read fail with IOException.
                if (watch.expire()) call.cancel()
            }
            try {
                call.awaitResponse { read(it, watch, onChunk) }
            } catch (error: java.io.IOException) {
                // This check separates a cancellation by the watchdog from an ordinary network
                // failure.
                if (watch.timedOut()) throw SpeechSynthesisError.Timeout()
                throw SpeechSynthesisError.Transport(error.safeMessage(null))
            } finally {
                // Without this, a fast successful attempt would still wait out the full
                // first-audio delay before coroutineScope returned.
                watchdog.cancel()
            }
        }
    }

    private fun buildRequest(speech: SynthesisRequest, token: String): Request {
        val url = "$baseUrl$SPEECH_PATH".toHttpUrlOrNull()
            ?: throw SpeechSynthesisError.Transport("bad address")
        // The voice goes out under its display name, not its id; Russian is sent without a language.
        val body = SpeechBody(
            text = speech.text,
            voice = CloudVoiceCatalog.displayName(speech.voiceId),
            style = speech.style,
            lang = speech.language.takeIf { it != VoiceLanguage.russian }?.id,
        )
        // With explicitNulls off, a null style or lang leaves the key out of the JSON entirely.
        val json = bodyJson.encodeToString(body)
        return Request.Builder()
            .url(url)
            .header(AUTHORIZATION, "$BEARER_PREFIX$token")
            .post(json.toRequestBody(JSON_MEDIA_TYPE))
            .build()
    }

    /**
     * The status is handled before any streaming. Only 200 reads the body; 401 and the busy 429
     * return an Outcome so the caller can retry, and every other status throws.
     */
    internal fun read(
        response: Response,
        watch: FirstAudioWatch,
        onChunk: (AudioChunk) -> Unit,
    ): Outcome {
        when (response.code) {
            HTTP_OK -> Unit
            HTTP_UNAUTHORIZED -> return Outcome.Unauthorized
            // errorCode peeks at the body, so reading the error code does not consume the
            // response.
            HTTP_FORBIDDEN -> throw response.errorCode().forbiddenFor()
            HTTP_BAD_REQUEST -> throw response.errorCode().badRequestFor(response.code)
            HTTP_TOO_MANY_REQUESTS -> return response.errorCode().refusalFor429()
            HTTP_UNAVAILABLE -> throw SpeechSynthesisError.ServiceUnavailable()
            else -> throw SpeechSynthesisError.Transport("HTTP ${response.code}")
        }
        val body = response.body ?: throw SpeechSynthesisError.Transport("The answer has no body")
        val reader = PcmFrameReader(body.source())
        var total = 0L
        // A null from next means the stream closed without an End frame, which is treated as a
        // transport failure.
        while (true) {
            when (val frame = reader.next()
                ?: throw SpeechSynthesisError.Transport("The stream ended early")) {
                is PcmFrame.Audio -> {
                    // Empty audio frames are skipped so they neither count as first audio nor
                    // reach the callback.
                    if (frame.samples.isEmpty()) continue
                    // Audio is marked before the callback runs, so a slow consumer cannot trip the
                    // first-audio timeout.
                    watch.markAudio()
                    total += frame.samples.size
                    onChunk(AudioChunk(frame.samples, PcmFrameReader.SAMPLE_RATE))
                }
                is PcmFrame.End -> {
                    // An End frame with no audio before it is EmptyResponse, whatever count it
                    // carries.
                    if (total == 0L) throw SpeechSynthesisError.EmptyResponse()
                    // The end frame carries the number of samples the server sent.
                    if (frame.sampleCount != total) {
                        throw SpeechSynthesisError.Transport("The audio length does not match")
                    }
                    return Outcome.Done(SynthesisReceipt(total.toInt()))
                }
                is PcmFrame.Error -> throw frame.code.errorFor()
            }
        }
    }

    /**
     * A 200 counts only when the decoded profile has a subscription with active true; a missing
     * subscription or active false is NoSubscription, and unknown JSON keys are ignored.
     */
    private fun okhttp3.Response.checkAccount(): Int = when (code) {
        HTTP_OK -> {
            val text = body?.string() ?: throw SpeechSynthesisError.Transport("The answer has no body")
            val me = try {
                answerJson.decodeFromString<MeBody>(text)
            } catch (_: kotlinx.serialization.SerializationException) {
                throw SpeechSynthesisError.Transport("corrupt response")
            }
            if (me.subscription?.active != true) throw SpeechSynthesisError.NoSubscription()
            HTTP_OK
        }
        HTTP_UNAUTHORIZED -> HTTP_UNAUTHORIZED
        HTTP_FORBIDDEN -> throw SpeechSynthesisError.NoSubscription()
        else -> throw SpeechSynthesisError.Transport("HTTP $code")
    }

    /**
     * A null code, from an unreadable or unparseable body, maps to NoSubscription.
     */
    private fun String?.forbiddenFor(): SpeechSynthesisError = when (this) {
        CODE_TRIAL_OVER -> SpeechSynthesisError.TrialOver()
        else -> SpeechSynthesisError.NoSubscription()
    }

    /**
     * A 400 without the language code keeps its status in the Transport message.
     */
    private fun String?.badRequestFor(status: Int): SpeechSynthesisError = when (this) {
        CODE_UNSUPPORTED_LANGUAGE -> SpeechSynthesisError.LanguageUnavailable()
        else -> SpeechSynthesisError.Transport("HTTP $status")
    }

    // Only a busy server is worth another try; every other 429 is final.
    private fun String?.refusalFor429(): Outcome = when (this) {
        // The daily and monthly limits throw distinct errors, so the caller can tell the two
        // apart.
        CODE_RATE_DAY -> throw SpeechSynthesisError.DailyLimitReached()
        CODE_USER_BUDGET_EXHAUSTED -> throw SpeechSynthesisError.MonthlyLimitReached()
        CODE_BUDGET_EXHAUSTED -> throw SpeechSynthesisError.ServiceUnavailable()
        CODE_BUSY -> Outcome.Busy
        else -> throw SpeechSynthesisError.RateLimited()
    }

    /**
     * Errors that arrive mid-stream as frames are mapped here, separately from HTTP status codes.
     */
    private fun String?.errorFor(): SpeechSynthesisError = when (this) {
        CODE_UPSTREAM_UNAVAILABLE -> SpeechSynthesisError.ServiceUnavailable()
        else -> SpeechSynthesisError.Transport("The server sent an error")
    }

    /**
     * Reads up to ERROR_BODY_LIMIT_BYTES of the body. Any read or JSON failure yields null, which
     * each mapper sends to its default branch.
     */
    private fun okhttp3.Response.errorCode(): String? {
        val text = try {
            peekBody(ERROR_BODY_LIMIT_BYTES).string()
        } catch (_: java.io.IOException) {
            return null
        }
        return try {
            answerJson.decodeFromString<ErrorBody>(text).code
        } catch (_: kotlinx.serialization.SerializationException) {
            null
        }
    }

    /** The outcome of one attempt that does not end in an error. */
    internal sealed interface Outcome {
        /**
         * The busy 429 is the only refusal that is retried after busyRetryDelayMilliseconds.
         */
        data object Busy : Outcome

        data object Unauthorized : Outcome

        /**
         * Done is returned only after the End frame's count has matched the samples delivered.
         */
        data class Done(val receipt: SynthesisReceipt) : Outcome
    }

    /** Only what the server must know — voiceId stays on this side. */
    @Serializable
    private class SpeechBody(
        val text: String,
        val voice: String,
        val style: String? = null,
        val lang: String? = null,
    )

    /**
     * The default lets an error body without a code field decode to a null code instead of
     * failing.
     */
    @Serializable
    private class ErrorBody(val code: String? = null)

    @Serializable
    private class MeBody(val subscription: SubscriptionBody? = null)

    /**
     * A missing active field decodes as false, so checkAccount reports no subscription.
     */
    @Serializable
    private class SubscriptionBody(val active: Boolean = false)

    private companion object {
        /**
         * Converts configured seconds to milliseconds; for example, a 3-second setting becomes
         * 3000.
         */
        const val MILLISECONDS_PER_SECOND = 1_000

        const val AUTHORIZATION = "Authorization"
        const val BEARER_PREFIX = "Bearer "
        const val SPEECH_PATH = "/speech"
        const val ME_PATH = "/me"

        const val HTTP_OK = 200
        const val HTTP_FORBIDDEN = 403
        const val HTTP_BAD_REQUEST = 400
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_TOO_MANY_REQUESTS = 429
        const val HTTP_UNAVAILABLE = 503

        const val CODE_TRIAL_OVER = "trial_over"
        const val CODE_BUSY = "busy"
        const val CODE_RATE_DAY = "rate_day"
        const val CODE_BUDGET_EXHAUSTED = "budget_exhausted"
        const val CODE_USER_BUDGET_EXHAUSTED = "user_budget_exhausted"
        const val CODE_UNSUPPORTED_LANGUAGE = "unsupported_language"
        const val CODE_UPSTREAM_UNAVAILABLE = "upstream_unavailable"

        val JSON_MEDIA_TYPE = "application/json".toMediaType()
        /**
         * Used for outgoing bodies only, so that null optional fields are omitted.
         */
        val bodyJson = Json { explicitNulls = false }
        /**
         * Used for server answers only, tolerating fields the decoders do not declare.
         */
        val answerJson = Json { ignoreUnknownKeys = true }

        const val STREAM_TIMEOUT_SECONDS = 20L
        const val WARM_UP_TIMEOUT_SECONDS = 5L
        /**
         * Bounds how much of an error body peekBody copies into memory.
         */
        const val ERROR_BODY_LIMIT_BYTES = 1_024L
    }
}
