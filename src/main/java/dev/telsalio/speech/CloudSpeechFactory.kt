package dev.telsalio.speech

import dev.telsalio.core.AccessTokenSource
import dev.telsalio.core.AudioCache
import dev.telsalio.core.AudioSink
import dev.telsalio.core.SpeechOutput
import dev.telsalio.core.VoiceProfileSource
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Builds the cloud speech parts that talk to the account server at [baseUrl]. */
object CloudSpeechFactory {

    /** Speech from the server's `/speech`, played through [audioSink], finished lines cached in [cacheDir]. */
    fun create(
        session: AccessTokenSource,
        baseUrl: String,
        audioSink: AudioSink,
        cacheDir: File,
        scope: CoroutineScope,
        logger: (String) -> Unit = {},
        voiceLogger: (String) -> Unit = {},
    ): SpeechOutput = CloudSpeechOutput(
        synthesizer = ServerSpeechSynthesizer(tokens = session, baseUrl = baseUrl),
        sink = audioSink,
        cache = AudioCache(cacheDir),
        scope = scope,
        log = logger,
        trace = voiceLogger,
    )

    /** Per-game voice profiles from the server's `/voice-profiles/{game_id}`. */
    fun createVoiceProfileSource(session: AccessTokenSource, baseUrl: String): VoiceProfileSource =
        ServerVoiceProfileSource(tokens = session, baseUrl = baseUrl)
}
