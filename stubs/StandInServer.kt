// Stand-in for the app's account server, for tests and the start command: a small real HTTP server
// on 127.0.0.1 serving every path the app calls, from the state it keeps and the files in stubs/data.
// Billing answers unpaid and the trial unavailable until a test's own call says otherwise.
package dev.telsalio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonObject

class StandInServer(private var port: Int = 0, dataDir: File = File("stubs/data")) {
    private val lock = Any()
    private val billingData = readJsonFile(dataDir, "billing.json")
    private val languages = readJsonFile(dataDir, "languages.json").objects("languages")
    private val voices = readJsonFile(dataDir, "voices.json")
    private val profiles = readJsonFile(dataDir, "voice-profiles.json").objects("profiles")
    private var release = readJsonFile(dataDir, "release.json")
    private val billing = StandInBilling(billingData) { pageBaseUrl }

    private val accounts = HashMap<String, Account>()
    private val refreshTokens = HashMap<String, Session>()
    private val accessTokens = HashMap<String, Access>()
    private val callCounts = HashMap<String, Int>()
    private val random = SecureRandom()

    private class Session(val sub: String) { var revoked = false }
    private class Access(val session: Session, var expiresAt: Long)

    private var server: HttpServer? = null
    private var pages: HttpsServer? = null
    private var pagePort = 0
    private var executor: ExecutorService? = null

    private val accessTokenSeconds = billingData.int("accessTokenSeconds")!!.toLong()

    /** Speech requests one account may have in flight; one more is answered 429 "busy". */
    var speechConcurrency: Int = billingData.int("speechConcurrency")!!

    /** The API's base URL, http://127.0.0.1:<port>, the value the app's base URL setting takes. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The https address of the pay and download pages (a self-signed certificate for 127.0.0.1). */
    val pageBaseUrl: String get() = "https://127.0.0.1:$pagePort"

    /** Starts listening (again on the same ports after [stop]) and returns [baseUrl]. */
    fun start(): String = synchronized(lock) {
        val pool = Executors.newCachedThreadPool()
        val api = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        api.createContext("/") { handle(it) }
        api.executor = pool
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), pagePort), 0)
        https.httpsConfigurator = HttpsConfigurator(pageTls)
        https.createContext("/") { handle(it) }
        https.executor = pool
        api.start()
        https.start()
        port = api.address.port
        pagePort = https.address.port
        server = api
        pages = https
        executor = pool
        baseUrl
    }

    /** Stops listening, as a server that went down; the state stays for the next [start]. */
    fun stop() = synchronized(lock) {
        server?.stop(0)
        pages?.stop(0)
        executor?.shutdownNow()
        server = null
        pages = null
    }

    /** Marks a pending order paid; only a test calls this. */
    fun markPaid(orderRef: String) = synchronized(lock) { billing.markPaid(orderRef) { accounts.getValue(it) } }

    /** Offers every account that has not had one a trial of [minutes] speech minutes for [days] days. */
    fun offerTrial(minutes: Int, days: Int = 1) = synchronized(lock) { billing.trialOffer = minutes to days }

    /** Every access token issued so far expires now; refresh tokens stay valid. */
    fun expireAccessTokens() = synchronized(lock) {
        val now = System.currentTimeMillis()
        accessTokens.values.forEach { it.expiresAt = now }
    }

    /** Sets the hours of speech the account of Google subject [sub] used this month. */
    fun setMonthUsage(sub: String, hours: Double) = synchronized(lock) {
        val a = accounts.getValue(sub)
        billing.roll(a)
        a.monthUsedSeconds = hours * 3600
    }

    /** Publishes a new release for /download/android/latest. */
    fun publishRelease(versionCode: Int, versionName: String, notes: Map<String, List<String>> = emptyMap()) = synchronized(lock) {
        release = obj("versionCode" to versionCode, "versionName" to versionName, "notes" to notes)
    }

    /** How many requests reached [path] (without its query). */
    fun calls(path: String): Int = synchronized(lock) { callCounts[path] ?: 0 }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val path = it.requestURI.path
            val method = it.requestMethod
            synchronized(lock) { callCounts.merge(path, 1, Int::plus) }
            try {
                when {
                    method == "POST" && path == "/speech" -> speech(it)
                    method == "GET" && path.startsWith("/pay/") ->
                        send(it, 200, synchronized(lock) { billing.payPage(path.removePrefix("/pay/")) } ?: refuse(404, "order_not_found"), "text/html")
                    method == "GET" && path.startsWith("/download/android/") && path != "/download/android/latest" ->
                        send(it, 200, "Stand-in release ${release.str("versionName")}: there is no package to download.", "text/plain")
                    else -> {
                        val body = parseBody(it.requestBody.readBytes().decodeToString())
                        val reply = synchronized(lock) { route(method, path, it, body) }
                        send(it, 200, reply.toString(), "application/json")
                    }
                }
            } catch (refusal: Refusal) {
                send(it, refusal.status, obj("code" to refusal.code).toString(), "application/json")
            }
        }
    }

    private fun route(method: String, path: String, exchange: HttpExchange, body: JsonObject): JsonObject {
        val device = exchange.requestHeaders.getFirst("X-Device-Id")?.takeIf { it.isNotBlank() }
        val segments = path.trim('/').split('/')
        return when {
            method == "POST" && path == "/auth/google" -> signIn(body)
            method == "POST" && path == "/auth/refresh" -> {
                val session = refreshTokens.remove(body.str("refreshToken")) ?: refuse(401, "invalid_refresh_token")
                tokens(session)
            }
            method == "POST" && path == "/auth/logout" -> {
                val session = refreshTokens.remove(body.str("refreshToken")) ?: refuse(401, "invalid_refresh_token")
                session.revoked = true
                obj()
            }
            method == "GET" && path == "/me" -> me(account(exchange))
            method == "GET" && path == "/languages" ->
                obj("languages" to languages.map { obj("id" to it.str("id"), "ocrModel" to it.str("ocrModel")) })
            method == "GET" && path == "/download/android/latest" -> JsonObject(
                release + ("downloadUrl" to toJson("$pageBaseUrl/download/android/telsalio-${release.str("versionName")}.apk")),
            )
            method == "GET" && segments.size == 2 && segments[0] == "voice-profiles" -> {
                account(exchange)
                val profile = profiles.firstOrNull { it.str("gameId") == segments[1] } ?: refuse(404, "unknown_game")
                val known = exchange.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("version=") }
                    ?.let { java.net.URLDecoder.decode(it.removePrefix("version="), "UTF-8") }
                if (known == profile.str("version")) {
                    obj("gameId" to segments[1], "version" to known, "unchanged" to true)
                } else {
                    profile
                }
            }
            method == "GET" && path == "/billing/plan" -> billing.plan(account(exchange), device)
            method == "POST" && path == "/billing/trial" -> billing.startTrial(account(exchange), device)
            method == "POST" && path == "/billing/orders" -> billing.createOrder(account(exchange), body.int("tariffId"))
            method == "POST" && path == "/billing/lavatop/orders" -> billing.createCardOrder(account(exchange), body)
            method == "POST" && path == "/billing/topups" ->
                billing.createTopupOrder(account(exchange), body.int("packId") ?: refuse(400, "bad_request"))
            method == "GET" && segments.size == 3 && path.startsWith("/billing/orders/") -> {
                val a = account(exchange)
                billing.orderReply(a, billing.order(a, segments[2]))
            }
            method == "POST" && segments.size == 4 && path.startsWith("/billing/orders/") && segments[3] == "cancel" ->
                billing.cancel(account(exchange), segments[2])
            else -> refuse(404, "not_found")
        }
    }

    /** Accepts a Google ID token whose nonce is the request's, and opens a session for its subject. */
    private fun signIn(body: JsonObject): JsonObject {
        val claims = readIdToken(body.str("idToken") ?: refuse(400, "bad_request")) ?: refuse(401, "invalid_id_token")
        if (claims.nonce == null || claims.nonce != body.str("nonce")) refuse(401, "nonce_mismatch")
        val a = accounts.getOrPut(claims.sub) { Account(claims.sub, claims.email, claims.name) }
        a.email = claims.email
        return JsonObject(tokens(Session(a.sub)) + mapOf("email" to toJson(a.email), "subscription" to billing.subscription(a)))
    }

    private fun tokens(session: Session): JsonObject {
        val access = newToken()
        val refresh = newToken()
        accessTokens[access] = Access(session, System.currentTimeMillis() + accessTokenSeconds * 1000)
        refreshTokens[refresh] = session
        return obj("accessToken" to access, "refreshToken" to refresh, "expiresIn" to accessTokenSeconds)
    }

    private fun newToken(): String = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

    /** The account of the request's bearer token; 401 when it is missing, unknown, revoked or expired. */
    private fun account(exchange: HttpExchange): Account {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: refuse(401, "no_token")
        val access = accessTokens[token]?.takeIf { !it.session.revoked } ?: refuse(401, "invalid_token")
        if (access.expiresAt <= System.currentTimeMillis()) refuse(401, "token_expired")
        return accounts.getValue(access.session.sub)
    }

    private fun me(a: Account): JsonObject {
        billing.roll(a)
        val tariff = billing.tariff(a.tariffId)?.takeIf { billing.paid(a) }
        val limit = billing.monthLimitSeconds(a)
        val daily = billingData.sub("daily")
        return obj(
            "email" to a.email,
            "subscription" to billing.subscription(a),
            "usage" to obj(
                "requestsUsed" to a.dayRequests, "requestsLimit" to daily.int("requests"),
                "charactersUsed" to a.dayCharacters, "charactersLimit" to daily.int("characters"),
            ),
            "tariff" to tariff?.let {
                obj("id" to it.int("id"), "name" to it.str("name"), "monthlyHours" to it.int("monthlyHours"), "uncapped" to it.flag("uncapped"))
            },
            "monthUsedPercent" to limit?.let { (a.monthUsedSeconds * 100 / it).toInt().coerceIn(0, 100) },
            "trial" to a.takeIf { it.trialStarted }?.let {
                obj("active" to billing.trialRunning(it), "expiresAt" to iso(it.trialEndsAt), "remainingMinutes" to billing.trialMinutesLeft(it))
            },
            "monthResetsAt" to iso(billing.monthResetsAt()),
        )
    }

    /** POST /speech: checks the token, access and limits, then streams espeak-ng's speech as PCM frames. */
    private fun speech(exchange: HttpExchange) {
        val body = parseBody(exchange.requestBody.readBytes().decodeToString())
        val text = body.str("text")?.takeIf { it.isNotBlank() } ?: refuse(400, "bad_request")
        val (a, voice) = synchronized(lock) {
            val a = account(exchange)
            billing.roll(a)
            val language = languages.firstOrNull { it.str("id") == (body.str("lang") ?: "ru") } ?: refuse(400, "unsupported_language")
            val daily = billingData.sub("daily")
            val monthLimit = billing.monthLimitSeconds(a)
            when {
                !billing.active(a) -> if (a.trialStarted && !a.everPaid) refuse(403, "trial_over") else refuse(403, "no_subscription")
                a.dayRequests >= daily.int("requests")!! || a.dayCharacters + text.length > daily.int("characters")!! -> refuse(429, "rate_day")
                monthLimit != null && a.monthUsedSeconds >= monthLimit -> refuse(429, "user_budget_exhausted")
                a.speaking >= speechConcurrency -> refuse(429, "busy")
            }
            a.speaking++
            a.dayRequests++
            a.dayCharacters += text.length
            a to language.str("espeak") + "+" + (voices.str(body.str("voice") ?: "") ?: "m1")
        }
        try {
            val samples = StandInSpeech.synthesize(text, voice)
            exchange.responseHeaders.set("Content-Type", "application/octet-stream")
            exchange.sendResponseHeaders(200, 0)
            if (samples == null || samples.isEmpty()) {
                StandInSpeech.writeError(exchange.responseBody, "upstream_unavailable")
                return
            }
            StandInSpeech.writeAudio(exchange.responseBody, samples)
            val seconds = samples.size.toDouble() / StandInSpeech.SAMPLE_RATE
            synchronized(lock) { if (billing.paid(a)) a.monthUsedSeconds += seconds else a.trialUsedSeconds += seconds }
        } finally {
            synchronized(lock) { a.speaking-- }
        }
    }

    private fun send(exchange: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        /** One self-signed key for 127.0.0.1, made once per run with the JDK's keytool. */
        val pageTls: SSLContext by lazy {
            val file = File.createTempFile("stand-in", ".p12").apply { delete(); deleteOnExit() }
            val password = "stand-in"
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", password, "-keypass", password,
            ).redirectErrorStream(true).start()
            process.inputStream.readBytes()
            check(process.waitFor() == 0) { "keytool could not make the stand-in's key" }
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}
