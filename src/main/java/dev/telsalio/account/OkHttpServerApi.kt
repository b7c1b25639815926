/*
 * Turns the app's account, billing, language and update calls into JSON HTTP requests against one
 * base URL and maps each reply into an ApiResult. Public methods build a URL, either directly or
 * through post, then hand the request to execute. Execute awaits the call on an OkHttp client,
 * sorts the outcome into Unreachable, Rejected or Success, and runs a parse lambda only on 2xx
 * bodies. The parse lambdas decode private wire classes with the shared Json instance and convert
 * them into reply types, with helper extensions collapsing absent or unknown trial, card and
 * top-up sections into hidden or null values. Only the two card order calls use the second client
 * with longer timeouts.
 */
package dev.telsalio.account

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One HTTP client serves the account, billing, update and language APIs. Every path is resolved
 * against baseUrl.
 *
 * Implements all four client interfaces. Its private PlanAnswer defaults every field, so a plan
 * reply lacking keys still decodes, with enabled and canPurchase false.
 */
class OkHttpServerApi(
    private val baseUrl: String,
    client: OkHttpClient = OkHttpClient(),
    private val deviceId: () -> String? = { null },
) : ServerApi, BillingApi, UpdateApi, LanguagesApi {
    // callTimeout bounds the whole call end to end at 15 seconds. When it fires, OkHttp signals an
    // IOException subclass, the kind execute turns into Unreachable.
    private val client: OkHttpClient = client.newBuilder().callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()

    // Отдельный клиент с увеличенным таймаутом для карточных заявок.
    private val cardClient: OkHttpClient = client
        .newBuilder()
        .readTimeout(CARD_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(CARD_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    // Posts the ID token and nonce with no bearer header. SignInAnswer has no defaults for tokens,
    // email or subscription, so a reply missing any of them fails decoding and the result is
    // Unreachable.
    override suspend fun signIn(idToken: String, nonce: String): ApiResult<SignInReply> = post(
        "/auth/google", json.encodeToString(SignInBody.serializer(), SignInBody(idToken, nonce)), null,
    ) { body ->
        val answer = json.decodeFromString(SignInAnswer.serializer(), body)
        // Splits the flat answer into a TokenReply plus the account's email and SubscriptionInfo.
        // expiresIn is passed through exactly as the server sent it.
        SignInReply(TokenReply(answer.accessToken, answer.refreshToken, answer.expiresIn), answer.email,
            SubscriptionInfo(answer.subscription.active, answer.subscription.activeUntil))
    }

    // The reply's refreshToken is required, so a server that omits it yields Unreachable rather
    // than a partial TokenReply.
    override suspend fun refresh(refreshToken: String): ApiResult<TokenReply> = post(
        "/auth/refresh", json.encodeToString(RefreshBody.serializer(), RefreshBody(refreshToken)), null,
    ) { body ->
        val answer = json.decodeFromString(TokensBody.serializer(), body)
        TokenReply(answer.accessToken, answer.refreshToken, answer.expiresIn)
    }

    // The parse lambda ignores the body, so any 2xx reply is Success(Unit), even one with an empty
    // or non-JSON body.
    override suspend fun logout(refreshToken: String): ApiResult<Unit> = post(
        "/auth/logout", json.encodeToString(RefreshBody.serializer(), RefreshBody(refreshToken)), null,
    ) {}

    override suspend fun me(accessToken: String): ApiResult<MeReply> {
        // A base URL that OkHttp cannot parse is reported as Unreachable before any request is
        // made, the same outcome as a network failure; the other GET methods follow this pattern.
        val url = "$baseUrl/me".toHttpUrlOrNull() ?: return ApiResult.Unreachable
        return execute(
            Request.Builder().url(url).header(AUTHORIZATION, BEARER_PREFIX + accessToken).get().build(),
        ) { body ->
            val answer = json.decodeFromString(MeAnswer.serializer(), body)
            // subscription and usage must be present in the answer, while tariff, trial,
            // monthUsedPercent and monthResetsAt map to null when absent.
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
        // withDeviceId receives the builder before get() and build(), so the optional device
        // header rides along with the bearer token.
        return execute(
            withDeviceId(
                Request.Builder().url(url)
                    .header(AUTHORIZATION, BEARER_PREFIX + accessToken),
            ).get().build(),
        ) { body ->
            val p = json.decodeFromString(PlanAnswer.serializer(), body)
            // Top-level fields pass straight through. A missing trial, lavatop or topups block
            // becomes PlanTrial.HIDDEN, a null card plan and PlanTopups.HIDDEN respectively.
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
                card = p.lavatop.toCardPlan(),
                topups = p.topups.toPlanTopups(),
            )
        }
    }

    override suspend fun createOrder(accessToken: String, tariffId: Int?): ApiResult<OrderReply> {
        // Without a tariff the body is the literal empty JSON object, so no tariffId key is sent;
        // with tariffId 3 the body is {"tariffId":3}.
        val body = if (tariffId == null) "{}" else json.encodeToString(
            CreateOrderBody.serializer(), CreateOrderBody(tariffId),
        )
        // Unlike the auth calls this sends a bearer header, and OrderAnswer needs orderRef and
        // status present to decode.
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

    // Runs on the default 15 second client, unlike the card top-up, and sends only the pack id.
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
        // addPathSegment percent-encodes the reference, so a reference containing a slash or
        // question mark stays one path segment instead of changing the route.
        val url = "$baseUrl/billing/orders".toHttpUrlOrNull()
            ?.newBuilder()
            ?.addPathSegment(orderRef)
            ?.addPathSegment("cancel")
            ?.build() ?: return ApiResult.Unreachable
        // OkHttp's post needs a request body, hence the empty JSON-typed one. The reply is the
        // updated order in the same OrderAnswer shape.
        return execute(
            Request.Builder().url(url)
                .header(AUTHORIZATION, BEARER_PREFIX + accessToken)
                .post("".toRequestBody(JSON_MEDIA_TYPE))
                .build(),
        ) { json.decodeFromString(OrderAnswer.serializer(), it).toReply() }
    }

    // Like plan, this adds the device id when one is available. The reply is a bare trial section
    // run through toPlanTrial, so an offer with no minutes comes back as HIDDEN.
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
        // Same encoded-segment construction as cancelOrder, giving /billing/orders/{orderRef}.
        val url = "$baseUrl/billing/orders".toHttpUrlOrNull()?.newBuilder()?.addPathSegment(orderRef)
            ?.build() ?: return ApiResult.Unreachable
        // getRequest builds the same bearer GET that me assembles inline, without a device id.
        return execute(
            getRequest(url, accessToken),
        ) { json.decodeFromString(OrderAnswer.serializer(), it).toReply() }
    }

    override suspend fun languages(): ApiResult<List<ServerLanguage>> {
        // Unauthenticated GET. A reply without a languages key decodes as an empty list, while an
        // entry missing id or ocrModel fails the whole decode and yields Unreachable.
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
            // require throws IllegalArgumentException, which execute catches. A release with
            // versionCode 0, a blank name or a plain http link is therefore reported as
            // Unreachable, not Success.
            require(release.versionCode >= 1 && release.versionName.isNotBlank() && release.downloadUrl.startsWith("https://"))
            UpdateInfo(
                versionCode = release.versionCode,
                versionName = release.versionName,
                downloadUrl = release.downloadUrl,
                notes = release.notes,
            )
        }
    }

    // deviceId is invoked on each request that uses it, so a changing provider is read fresh per
    // call. Null, empty or whitespace-only ids leave the header off.
    private fun withDeviceId(builder: Request.Builder): Request.Builder {
        val id = deviceId()
        if (!id.isNullOrBlank()) builder.header(DEVICE_ID, id)
        return builder
    }

    private fun PlanTrialBody?.toPlanTrial(): PlanTrial {
        // A null section, as when plan has no trial key, means no trial is shown at all.
        this ?: return PlanTrial.HIDDEN
        // Null or unrecognized state strings fall back to Hidden instead of failing the decode.
        val trialState = when (state) {
            "offer" -> TrialState.Offer
            "active" -> TrialState.Active
            "used" -> TrialState.Used
            "unavailable" -> TrialState.Unavailable
            else -> TrialState.Hidden
        }
        // An offer is kept only with minutes to offer. State offer with offerMinutes 0 returns
        // HIDDEN, while state used with offerMinutes 0 stays Used.
        if (trialState == TrialState.Offer && offerMinutes <= 0) return PlanTrial.HIDDEN
        // unavailableReason is mapped independently of state, and an unrecognized reason becomes
        // null rather than an error.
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

    private fun CardPlanBody?.toCardPlan(): CardPlan? {
        // An absent section and one with enabled false both give null, so callers handle a single
        // no-card case.
        if (this == null || !enabled) return null
        // Currencies come from the CardCurrency entries whose code the server listed. The result
        // follows the enum's order, drops codes the enum lacks and collapses duplicates.
        return CardPlan(
            currencies = CardCurrency.entries.filter { it.code in currencies },
            tariffIds = tariffIds,
            openOrder = openOrder?.let { PlanOrder(it.orderRef, it.payUrl, it.expiresAt, it.status, it.tariffId) },
            subscription = subscription?.let { CardSubscription(it.tariffId, it.autoRenew) },
        )
    }

    /** Без блока пополнений или с неизвестным состоянием - блок скрыт. */
    private fun TopupsBody?.toPlanTopups(): PlanTopups {
        if (this == null) return PlanTopups.HIDDEN
        // Null, "hidden" and any unrecognized string all land on Hidden here.
        val planState = when (state) {
            "too_late" -> PlanTopupState.TooLate
            "available" -> PlanTopupState.Available
            "limit_reached" -> PlanTopupState.LimitReached
            else -> PlanTopupState.Hidden
        }
        // Returning the shared HIDDEN value discards packs, counters and any open order sent
        // alongside a hidden state.
        if (planState == PlanTopupState.Hidden) return PlanTopups.HIDDEN
        // Packs with no hours or a blank price are dropped, which covers entries that were missing
        // those keys. For example, a pack with hours 5 and priceUsd "" is removed, and one with
        // hours 5 and "4.99" is kept.
        return PlanTopups(
            state = planState,
            packs = packs
                .filter { it.hours > 0 && it.priceUsd.isNotBlank() }
                .map { PlanTopupPack(it.id, it.hours, it.priceUsd, it.crypto, it.card) },
            boughtInWindow = boughtInWindow,
            maxPerWindow = maxPerWindow,
            resetsAt = resetsAt,
            openOrder = openOrder?.let { PlanOrder(it.orderRef, it.payUrl, it.expiresAt, it.status, it.tariffId) },
        )
    }

    // The nested tariff keeps only its id and name.
    private fun BillingSubscriptionBody.toReply() = BillingSubscription(
        active = active,
        activeUntil = activeUntil,
        unlimited = unlimited,
        tariff = tariff?.let { TariffName(it.id, it.name) },
    )

    // Every order-returning call maps through this, so create, card, top-up, cancel and lookup
    // replies share one field mapping. kind and packId stay null when omitted.
    private fun OrderAnswer.toReply() = OrderReply(
        orderRef = orderRef,
        status = status,
        payUrl = payUrl,
        expiresAt = expiresAt,
        subscription = subscription?.toReply(),
        tariffId = tariffId,
        kind = kind,
        packId = packId,
    )

    private fun getRequest(url: HttpUrl, accessToken: String): Request =
        Request.Builder().url(url).header("Authorization", "Bearer $accessToken").get().build()

    // path is appended to baseUrl as is, so it carries its own leading slash. A null bearer sends
    // no Authorization header, and httpClient defaults to the 15 second client.
    private suspend fun <T> post(
        path: String,
        body: String,
        bearer: String?,
        httpClient: OkHttpClient = client,
        parse: (String) -> T,
    ): ApiResult<T> {
        val url = "$baseUrl$path".toHttpUrlOrNull()
            ?: return ApiResult.Unreachable
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .build()
        return execute(request, httpClient, parse)
    }

    // Pins the default client; the GET methods and cancelOrder go through this overload.
    private suspend fun <T> execute(
        request: Request,
        parse: (String) -> T,
    ): ApiResult<T> = execute(request, client, parse)

    private suspend fun <T> execute(
        request: Request,
        httpClient: OkHttpClient,
        parse: (String) -> T,
    ): ApiResult<T> {
        val answer = try {
            // Suspends until the callback resumes. Transport failures, timeouts and bodies that
            // break off mid-read surface here as IOException.
            httpClient.newCall(request).await()
        } catch (networkError: IOException) {
            return ApiResult.Unreachable
        }
        // Non-2xx replies never reach parse. A 404 with body {"code":"not_found"} gives
        // Rejected(404, "not_found"), and with an HTML body it gives Rejected(404, null).
        if (answer.status !in SUCCESS_RANGE) {
            // Поломанный JSON в теле ошибки не меняет статус - пусть та же причина, без кода.
            return ApiResult.Rejected(answer.status, errorCode(answer.text))
        }
        return try {
            // parse runs on the whole body text. Exceptions other than the two caught below
            // propagate to the caller.
            ApiResult.Success(parse(answer.text))
        } catch (badBody: SerializationException) {
            // A 2xx body that does not match the expected shape is reported the same way as a
            // network failure, so callers cannot tell the two apart.
            ApiResult.Unreachable
        } catch (badBodyShape: IllegalArgumentException) {
            // Сериализатор на плохих данных может бросить и IllegalArgumentException.
            ApiResult.Unreachable
        }
    }

    private fun errorCode(text: String): String? = try {
        // SerializationException extends IllegalArgumentException, so this single catch covers
        // malformed JSON and wrong types. A valid object without code gives null through its
        // default.
        json.decodeFromString<ErrorBody>(text).code
    } catch (badBody: IllegalArgumentException) {
        null
    }

    /** Статус ответа и его сырое тело. */
    internal class Answer(val status: Int, val text: String)

    // The cancellation handler is attached before enqueue, so it is already in place for the whole
    // time the call is in flight.
    private suspend fun Call.await(): Answer = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation(CallCanceller(this))
        // AwaitCallback reads the whole body and closes the response before resuming, and a body
        // that breaks off mid-read resumes with its IOException instead of leaving the call hanging.
        enqueue(AwaitCallback(continuation))
    }

    // ---- wire types ----

    /** Тариф: id, название, часы в месяц и признак безлимита. */
    @Serializable
    private class AccountTariffBody(
        val id: Int,
        val name: String,
        val monthlyHours: Int,
        val uncapped: Boolean = false
    )

    // Every field defaults, which lets PlanAnswer build an empty instance when the plan reply has
    // no subscription, giving active and unlimited false.
    @kotlinx.serialization.Serializable
    private class BillingSubscriptionBody(
        val active: Boolean = false,
        val activeUntil: String? = null,
        val unlimited: Boolean = false,
        val tariff: TariffNameBody? = null,
    )

    /**
     * Оплата картой.
     *
     * `enabled` - доступен ли раздел; `openOrder` - уже выставленный счёт;
     * `subscription` - действующая подписка с признаком автопродления.
     *
     * Omitted lists decode as empty, omitted order or subscription as null.
     */
    @Serializable
    private class CardPlanBody(
        val enabled: Boolean = false,
        val currencies: List<String> = emptyList(),
        val tariffIds: List<Int> = emptyList(),
        val topups: TopupsBody? = null,
        val openOrder: PlanOrderBody? = null,
        val subscription: CardSubscriptionBody? = null,
    )

    // tariffId has no default, so a card subscription object without it fails the whole plan
    // decode.
    @Serializable
    private class CardSubscriptionBody(
        val tariffId: Int,
        val autoRenew: Boolean = false,
    )

    // currency carries CardCurrency.code from createCardOrder.
    @Serializable
    private class CreateCardOrderBody(
        val tariffId: Int,
        val currency: String,
    )

    @Serializable
    private class CreateCardTopupBody(
        val packId: Int,
        val currency: String,
    )

    @Serializable
    private class CreateOrderBody(
        val tariffId: Int,
    )

    @Serializable
    private class CreateTopupBody(val packId: Int)

    @Serializable
    private class LanguageBody(val id: String, val ocrModel: String)

    @Serializable
    private class LanguagesAnswer(val languages: List<LanguageBody> = emptyList())

    // Only code is read; ignoreUnknownKeys skips any other error fields.
    @Serializable
    private class ErrorBody(val code: String? = null)

    // email, subscription and usage have no defaults and must be present for me to succeed.
    @Serializable
    private class MeAnswer(
        val email: String,
        val subscription: SubscriptionBody,
        val usage: UsageBody,
        val tariff: AccountTariffBody? = null,
        val monthUsedPercent: Int? = null,
        val trial: MeTrialBody? = null,
        val monthResetsAt: String? = null,
    )

    /**
     * Состояние пробного периода. Все поля необязательны.
     */
    @Serializable
    private class MeTrialBody(
        val active: Boolean = false,
        val expiresAt: String? = null,
        val remainingMinutes: Int? = null,
    )

    // Nullable fields default to null, so a minimal order reply with just orderRef and status
    // decodes.
    @Serializable
    private class OrderAnswer(
        val orderRef: String,
        val status: String,
        val payUrl: String? = null,
        val expiresAt: String? = null,
        val subscription: BillingSubscriptionBody? = null,
        val tariffId: Int? = null,
        val kind: String? = null,
        val packId: Int? = null,
    )

    // Plan state with its optional billing, order, tariff, trial, card and top-up sections.
    @Serializable
    private class PlanAnswer(
        val enabled: Boolean = false,
        val canPurchase: Boolean = false,
        val reason: String? = null,
        val priceUsd: String? = null,
        val periodDays: Int? = null,
        val assets: List<String> = emptyList(),
        val subscription: BillingSubscriptionBody = BillingSubscriptionBody(),
        val openOrder: PlanOrderBody? = null,
        val tariffs: List<PlanTariffBody> = emptyList(),
        val trial: PlanTrialBody? = null,
        val lavatop: CardPlanBody? = null,
        val topups: TopupsBody? = null,
    )

    // payUrl and expiresAt are required here though nullable in OrderAnswer, so an open order
    // missing either makes the plan decode fail.
    @Serializable
    private class PlanOrderBody(
        val orderRef: String,
        val payUrl: String,
        val expiresAt: String,
        val status: String,
        val tariffId: Int? = null,
    )

    // Unlike the top-level plan fields, priceUsd and periodDays are required for each tariff
    // entry.
    @Serializable
    private class PlanTariffBody(
        val id: Int,
        val name: String,
        val priceUsd: String,
        val periodDays: Int,
        val monthlyHours: Int,
        val isCurrent: Boolean = false,
        val uncapped: Boolean = false,
    )

    // ---- Plano / teste ----
    @Serializable
    private class PlanTrialBody(
        val state: String? = null,
        val offerMinutes: Int = 0,
        val remainingMinutes: Int? = null,
        val expiresAt: String? = null,
        val unavailableReason: String? = null,
    )
    @Serializable
    private class RefreshBody(val refreshToken: String)

    // ---- Atualizações ----
    @Serializable
    private class ReleaseAnswer(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val notes: Map<String, List<String>> = emptyMap(),
    )

    @Serializable
    private class SignInAnswer(
        val accessToken: String,
        val refreshToken: String,
        val expiresIn: Long,
        val email: String,
        val subscription: SubscriptionBody,
    )

    @Serializable
    private class SignInBody(
        val idToken: String,
        val nonce: String,
    )

    // Defaults let an empty subscription object decode as inactive with no end date.
    @Serializable
    private class SubscriptionBody(
        val active: Boolean = false,
        val activeUntil: String? = null,
    )

    @Serializable
    private class TokensBody(
        val accessToken: String,
        val refreshToken: String,
        val expiresIn: Long
    )

    @Serializable
    private class TariffNameBody(val id: Int, val name: String)

    // hours and priceUsd default to values that toPlanTopups filters out, so a pack missing either
    // is dropped instead of failing the plan.
    @Serializable
    private class TopupPackBody(
        val id: Int,
        val hours: Int = 0,
        val priceUsd: String = "",
        val crypto: Boolean = false,
        val card: Boolean = false
    )

    /**
     * Topup state returned by the server. Every field is optional and falls back to its
     * default when missing.
     * The default applies only when "state" is absent. An explicit null also ends up Hidden.
     */
    @Serializable
    private class TopupsBody(
        val state: String? = "hidden",
        val packs: List<TopupPackBody> = emptyList(),
        val boughtInWindow: Int = 0,
        val maxPerWindow: Int = 0,
        val resetsAt: String? = null,
        val openOrder: PlanOrderBody? = null,
    )

    // All four counters are required Longs; a missing one fails the me decode.
    @Serializable
    private class UsageBody(
        val requestsUsed: Long,
        val requestsLimit: Long,
        val charactersUsed: Long,
        val charactersLimit: Long,
    )

    @Serializable
    private class TopupsBuyBody(val packId: Int)

    @Serializable
    private class BuyBody(
        val tariffId: Int,
        val kind: String,
        val crypto: String? = null,
    )

    @Serializable
    private class TopupAnswer(
        val orderRef: String,
        val status: String,
        val payUrl: String,
        val packId: Int,
        val expiresAt: String,
    )

    private companion object {
        const val AUTHORIZATION = "Authorization"
        const val BEARER_PREFIX = "Bearer "
        const val DEVICE_ID = "X-Device-Id"
        /**
         * The default client only caps the whole call.
         */
        const val CALL_TIMEOUT_SECONDS = 15L
        /**
         * The card client sets both read and call timeouts to this value.
         */
        const val CARD_CALL_TIMEOUT_SECONDS = 25L
        /**
         * Inclusive range, so a 204 counts as success and runs parse on an empty string, which
         * only logout's parse accepts.
         */
        val SUCCESS_RANGE = 200..299
        val JSON_MEDIA_TYPE = "application/json".toMediaType()

        /**
         * ignoreUnknownKeys lets the server add fields without breaking decoding. Other settings
         * stay at their defaults, so an explicit null for a non-nullable field still fails.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
