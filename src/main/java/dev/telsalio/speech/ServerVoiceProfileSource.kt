/*
 * Fetches a game's voice profile over HTTP with a bearer token and turns every outcome into a
 * VoiceProfileFetch. The game ID is checked first, and a known version is sent as a query
 * parameter. A 401 response makes read return null, which makes fetch refresh the token and try
 * once more. Network, status and body failures become Unavailable with a short reason, and the
 * token is hidden in network error text.
 */
package dev.telsalio.speech

import dev.telsalio.core.AccessTokenSource
import dev.telsalio.core.VoiceProfileFetch
import dev.telsalio.core.VoiceProfileSource
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * ゲームの音声設定をサーバーから受け取る実装。
 *
 * `GET /voice-profiles/{game_id}` を呼ぶ。
 * 保存済みの版を渡したときは、本文を [VoiceProfileJson.unchangedVersion] で見比べて変化の有無を判断する。
 */
internal class ServerVoiceProfileSource(
    private val tokens: AccessTokenSource,
    private val baseUrl: String,
    client: OkHttpClient = OkHttpClient(),
    timeoutMilliseconds: Long = DEFAULT_TIMEOUT_MILLISECONDS,
) : VoiceProfileSource {

    /** 呼び出し全体の時間制限を付けたクライアント。 */
    private val timedClient = client.newBuilder()
        .callTimeout(timeoutMilliseconds, TimeUnit.MILLISECONDS)
        .build()

    override suspend fun fetch(gameId: String, knownVersion: String?): VoiceProfileFetch {
        // パスに差し込む前にゲームIDを検査する。
        if (!isValidGameId(gameId)) return VoiceProfileFetch.Unavailable("bad game id")
        // An invalid base URL makes toHttpUrlOrNull return null, which is reported as a bad
        // address rather than thrown.
        val builder = ("$baseUrl$PATH_PREFIX$gameId").toHttpUrlOrNull()?.newBuilder()
            ?: return VoiceProfileFetch.Unavailable("bad address")
        if (knownVersion != null) builder.addQueryParameter(VERSION_PARAMETER, knownVersion)
        val url = builder.build()

        var token = tokens.accessToken(false) ?: return VoiceProfileFetch.Unavailable("signed out")
        // 401 なら強制更新したトークンで1回だけ再試行する。
        var retried = false
        while (true) {
            val request = Request.Builder()
                .url(url)
                .header(AUTHORIZATION, BEARER_PREFIX + token)
                .build()
            val outcome = try {
                timedClient.newCall(request).awaitResponse { response ->
                    read(response, gameId)
                }
            } catch (error: IOException) {
                // 例外文を理由にする前にトークンを伏せる。
                return VoiceProfileFetch.Unavailable("network: ${error.safeMessage(token)}")
            }
            // A null outcome means only that the server answered 401.
            if (outcome != null) return outcome
            // After one refreshed attempt also gets 401, the loop stops, so at most two requests
            // are sent.
            if (retried) return VoiceProfileFetch.Unavailable("unauthorized")
            token = tokens.accessToken(true) ?: return VoiceProfileFetch.Unavailable("signed out")
            retried = true
        }
    }

    /** 応答を読み取る。401なら null（呼び出し側が再試行する）、それ以外は読み込みの結果。 */
    private fun read(response: Response, gameId: String): VoiceProfileFetch? {
        // 401 is tested before the 200 check so that it returns null and triggers a retry instead
        // of becoming an HTTP failure.
        if (response.code == HTTP_UNAUTHORIZED) return null
        if (response.code != HTTP_OK) return VoiceProfileFetch.Unavailable("HTTP ${response.code}")
        val body = try {
            response.body?.string()
        } catch (error: IOException) {
            return VoiceProfileFetch.Unavailable("network: ${error.message}")
        } ?: return VoiceProfileFetch.Unavailable("no body")
        // Any non-null result counts as unchanged, and this check runs before a full decode of the
        // body.
        if (VoiceProfileJson.unchangedVersion(body, gameId) != null) {
            return VoiceProfileFetch.Unchanged
        }
        val profile = VoiceProfileJson.decode(body, gameId)
            ?: return VoiceProfileFetch.Unavailable("unreadable answer")
        return VoiceProfileFetch.Fresh(profile)
    }

    private companion object {
        const val PATH_PREFIX = "/voice-profiles/"
        const val VERSION_PARAMETER = "version"
        const val AUTHORIZATION = "Authorization"
        const val BEARER_PREFIX = "Bearer "
        const val HTTP_OK = 200
        const val HTTP_UNAUTHORIZED = 401

        const val DEFAULT_TIMEOUT_MILLISECONDS = 5_000L
    }
}

/**
 * Allows 1 to 32 lowercase letters, digits or hyphens, so "chess-2" passes while "Chess" or "../x"
 * fails and the ID stays one path segment.
 */
private val gameIdPattern = """[a-z0-9-]{1,32}""".toRegex()

internal fun isValidGameId(gameId: String): Boolean = gameIdPattern.matches(gameId)
