package dev.telsalio.account

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One HTTP client serves the account, billing, update and language APIs. Every path is resolved
 * against baseUrl.
 */
class OkHttpServerApi(
    private val baseUrl: String,
    client: OkHttpClient = OkHttpClient(),
    private val deviceId: () -> String? = { null },
) : ServerApi, BillingApi, UpdateApi, LanguagesApi {
    // callTimeout caps the whole call, including connect, write, read and redirects, at 15
    // seconds.
    private val client: OkHttpClient = client.newBuilder().callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()

    // Отдельный клиент с увеличенным таймаутом для карточных заявок.
    private val cardClient: OkHttpClient = client
        .newBuilder()
        .readTimeout(CARD_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(CARD_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    override suspend fun signIn(idToken: String, nonce: String): ApiResult<SignInReply> = post(
        "/auth/google", json.encodeToString(SignInBody.serializer(), SignInBody(idToken, nonce)), null,
    ) { body ->
        val answer = json.decodeFromString(SignInAnswer.serializer(), body)
        SignInReply(TokenReply(answer.accessToken, answer.refreshToken, answer.expiresIn), answer.email,
            SubscriptionInfo(answer.subscription.active, answer.subscription.activeUntil))
    }

    override suspend fun refresh(refreshToken: String): ApiResult<TokenReply> = post(
        "/auth/refresh", json.encodeToString(RefreshBody.serializer(), RefreshBody(refreshToken)), null,
    ) { body ->
        val answer = json.decodeFromString(TokensBody.serializer(), body)
        TokenReply(answer.accessToken, answer.refreshToken, answer.expiresIn)
    }

    override suspend fun logout(refreshToken: String): ApiResult<Unit> = post(
        "/auth/logout", json.encodeToString(RefreshBody.serializer(), RefreshBody(refreshToken)), null,
    ) {}

    override suspend fun me(accessToken: String): ApiResult<MeReply> {
        // A baseUrl that does not parse gives Unreachable instead of throwing. Paths are appended
        // after a '/', so a baseUrl that ends in '/' produces '//' in the path.
        val url = "$baseUrl/me".toHttpUrlOrNull() ?: return ApiResult.Unreachable
        return execute(
            Request.Builder().url(url).header(AUTHORIZATION, BEARER_PREFIX + accessToken).get().build(),
        ) { body ->
            val answer = json.decodeFromString(MeAnswer.serializer(), body)
            MeReply(
                answer.email,
                SubscriptionInfo(answer.subscription.active, answer.subscription.activeUntil),
                UsageInfo(
                    requestsUsed = answer.usage.requestsUsed,
                    requestsLimit = answer.usage.requestsLimit,
                    charactersUsed = answer.usage.charactersUsed,
                    charactersLimit = answer.usage.charactersLimit,
                ),
                tariff = answer.tariff?.let { t -> AccountTariff(t.id, t.name, t.monthlyHours, t.uncapped) },
                monthUsedPercent = answer.monthUsedPercent,
                trial = answer.trial?.let { t -> MeTrial(t.active, t.expiresAt, t.remainingMinutes) },
                monthResetsAt = answer.monthResetsAt,
            )
        }
    }

    override suspend fun plan(accessToken: String): ApiResult<PlanReply> {
        val url = "$baseUrl/billing/plan".toHttpUrlOrNull() ?: return ApiResult.Unreachable
        return execute(
            withDeviceId(
                Request.Builder().url(url)
                    .header(AUTHORIZATION, BEARER_PREFIX + accessToken),
            ).get().build(),
        ) { body ->
            val p = json.decodeFromString(PlanAnswer.serializer(), body)
            PlanReply(
                p.enabled, p.canPurchase, p.reason, p.priceUsd, p.periodDays, p.assets,
                subscription = p.subscription.toReply(),
                openOrder = p.openOrder?.let { o ->
                    PlanOrder(o.orderRef, o.payUrl, o.expiresAt, o.status, o.tariffId)
                },
                tariffs = p.tariffs.map { t ->
                    PlanTariff(t.id, t.name, t.priceUsd, t.periodDays, t.monthlyHours, t.isCurrent, t.uncapped)
                },
                trial = p.trial.toPlanTrial(),
                lavatop = p.lavatop.toCardPlan(),
                topups = p.topups.toPlanTopups(),
            )
        }
    }

    override suspend fun createOrder(accessToken: String, tariffId: Int?): ApiResult<OrderReply> {
        // With no tariffId the body is a literal empty JSON object, so the field is left out
        // entirely.
        val body = if (tariffId == null) "{}" else json.encodeToString(
            CreateOrderBody.serializer(), CreateOrderBody(tariffId),
        )
        return post(
            "/billing/orders",
            body,
            bearer = accessToken,
        ) { json.decodeFromString(OrderAnswer.serializer(), it).toReply() }
    }

    // Карточная заявка идёт через cardClient с увеличенным таймаутом.
    override suspend fun createCardOrder(
        accessToken: String,
        tariffId: Int,
        currency: CardCurrency,
    ): ApiResult<OrderReply> = post(
        "/billing/lavatop/orders",
        json.encodeToString(CreateCardOrderBody.serializer(), CreateCardOrderBody(tariffId, currency.code)),
        bearer = accessToken,
        httpClient = cardClient,
    ) { json.decodeFromString(OrderAnswer.serializer(), it).toReply() }

    // Unlike the card variants, this uses the default 15-second client.
    override suspend fun createTopupOrder(accessToken: String, packId: Int): ApiResult<OrderReply> = post(
        "/billing/topups",
        json.encodeToString(CreateTopupBody.serializer(), CreateTopupBody(packId)),
        bearer = accessToken,
    ) { json.decodeFromString(OrderAnswer.serializer(), it).toReply() }

    // Карточный топап: тот же эндпоинт, что и карточная заявка, через cardClient.
    override suspend fun createCardTopupOrder(
        accessToken: String,
        packId: Int,
        currency: CardCurrency,
    ): ApiResult<OrderReply> = post(
        "/billing/lavatop/orders",
        json.encodeToString(CreateCardTopupBody.serializer(), CreateCardTopupBody(packId, currency.code)),
        bearer = accessToken,
        httpClient = cardClient,
    ) { json.decodeFromString(OrderAnswer.serializer(), it).toReply() }

    // Отмена заявки: POST /billing/orders/{orderRef}/cancel с пустым телом.
    override suspend fun cancelOrder(accessToken: String, orderRef: String): ApiResult<OrderReply> {
        // addPathSegment percent-encodes orderRef, so a '/' or '?' inside it stays within one
        // segment and cannot change the route; the result is /billing/orders/{orderRef}/cancel.
        val url = "$baseUrl/billing/orders".toHttpUrlOrNull()
            ?.newBuilder()
            ?.addPathSegment(orderRef)
            ?.addPathSegment("cancel")
            ?.build() ?: return ApiResult.Unreachable
        return execute(
            Request.Builder().url(url)
                .header(AUTHORIZATION, BEARER_PREFIX + accessToken)
                .post("".toRequestBody(JSON_MEDIA_TYPE))
                .build(),
        ) { json.decodeFromString(OrderAnswer.serializer(), it).toReply() }
    }

    override suspend fun startTrial(accessToken: String): ApiResult<PlanTrial> {
        val url = "$baseUrl/billing/trial".toHttpUrlOrNull() ?: return ApiResult.Unreachable
        return execute(
            withDeviceId(
                Request.Builder().url(url)
                    .header(AUTHORIZATION, BEARER_PREFIX + accessToken),
            ).post("".toRequestBody(JSON_MEDIA_TYPE))
                .build(),
        ) { json.decodeFromString(PlanTrialBody.serializer(), it).toPlanTrial() }
    }

    override suspend fun order(accessToken: String, orderRef: String): ApiResult<OrderReply> {
        // As in cancelOrder, orderRef is added as one encoded path segment rather than
        // concatenated into the string.
        val url = "$baseUrl/billing/orders".toHttpUrlOrNull()?.newBuilder()?.addPathSegment(orderRef)
            ?.build() ?: return ApiResult.Unreachable
        return execute(
            getRequest(url, accessToken),
        ) { json.decodeFromString(OrderAnswer.serializer(), it).toReply() }
    }

    // No Authorization header is sent, so this call works without signing in. latestRelease works
    // the same way.
    override suspend fun languages(): ApiResult<List<ServerLanguage>> {
        val url = "$baseUrl/languages".toHttpUrlOrNull() ?: return ApiResult.Unreachable
        return execute(Request.Builder().url(url).get().build()) { body ->
            json.decodeFromString(LanguagesAnswer.serializer(), body).languages.map {
                ServerLanguage(it.id, it.ocrModel)
            }
        }
    }

    override suspend fun latestRelease(): ApiResult<UpdateInfo> {
        val url = "$baseUrl/download/android/latest".toHttpUrlOrNull() ?: return ApiResult.Unreachable
        return execute(Request.Builder().url(url).get().build()) { body ->
            val release = json.decodeFromString(ReleaseAnswer.serializer(), body)
            // A release is accepted only with versionCode of at least 1, a non-blank versionName
            // and an https download URL; otherwise require throws inside the parse block.
            require(release.versionCode >= 1 && release.versionName.isNotBlank() && release.downloadUrl.startsWith("https://"))
            UpdateInfo(
                versionCode = release.versionCode,
                versionName = release.versionName,
                downloadUrl = release.downloadUrl,
                notes = release.notes,
            )
        }
    }

    // The header is added only when the id is neither null nor blank; a blank id sends no header
    // at all.
    private fun withDeviceId(builder: Request.Builder): Request.Builder {
        val id = deviceId()
        if (!id.isNullOrBlank()) builder.header(DEVICE_ID, id)
        return builder
    }

    private fun PlanTrialBody?.toPlanTrial(): PlanTrial {
        // A missing trial block in the reply means the trial is hidden.
        this ?: return PlanTrial.HIDDEN
        // Any state string not listed here, including a new one from the server, maps to Hidden.
        val trialState = when (state) {
            "offer" -> TrialState.Offer
            "active" -> TrialState.Active
            "used" -> TrialState.Used
            "unavailable" -> TrialState.Unavailable
            else -> TrialState.Hidden
        }
        // An offer of zero or negative minutes is shown as hidden rather than offered.
        if (trialState == TrialState.Offer && offerMinutes <= 0) return PlanTrial.HIDDEN
        return PlanTrial(
            state = trialState,
            offerMinutes = offerMinutes,
            remainingMinutes = remainingMinutes,
            expiresAt = expiresAt,
            unavailableReason = when (unavailableReason) {
                "off" -> TrialUnavailableReason.Off
                "daily_budget" -> TrialUnavailableReason.DailyBudget
                "fuse" -> TrialUnavailableReason.Fuse
                else -> null
            },
        )
    }

    private companion object {
        const val AUTHORIZATION = "Authorization"
        const val BEARER_PREFIX = "Bearer "
        const val DEVICE_ID = "X-Device-Id"
        const val CALL_TIMEOUT_SECONDS = 15L
        const val CARD_CALL_TIMEOUT_SECONDS = 25L
        val SUCCESS_RANGE = 200..299
        val JSON_MEDIA_TYPE = "application/json".toMediaType()

        /**
         * Unknown keys are ignored, so fields the server adds later do not make decoding fail.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
