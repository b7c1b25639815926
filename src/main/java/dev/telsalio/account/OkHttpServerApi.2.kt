package dev.telsalio.account

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** OkHttp-реализация [ServerApi], [BillingApi], [UpdateApi] и [LanguagesApi]. */
class OkHttpServerApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
) : ServerApi, BillingApi, UpdateApi, LanguagesApi {

    /** Тариф: id, название, часы в месяц и признак безлимита. */
    @Serializable
    private class AccountTariffBody(
        val id: Int,
        val name: String,
        val monthlyHours: Int,
        val uncapped: Boolean = false
    )

    /**
     * Оплата картой.
     *
     * `enabled` - доступен ли раздел; `openOrder` - уже выставленный счёт;
     * `subscription` - действующая подписка с признаком автопродления.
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

    /**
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

    @Serializable
    private class CardSubscriptionBody(
        val tariffId: Int,
        val autoRenew: Boolean = true,
    )

    private fun CardPlanBody?.toCardPlan(): CardPlan? {
        /**
         * A missing block and enabled = false both mean no card plan.
         */
        if (this == null || !enabled) return null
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
        // Both a null state and an unrecognised state map to Hidden.
        val planState = when (state) {
            "too_late" -> PlanTopupState.TooLate
            "available" -> PlanTopupState.Available
            "limit_reached" -> PlanTopupState.LimitReached
            else -> PlanTopupState.Hidden
        }
        // Hidden discards the whole block, including packs and any open top-up order.
        if (planState == PlanTopupState.Hidden) return PlanTopups.HIDDEN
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

    @Serializable
    private class TopupPackBody(
        val id: Int,
        val hours: Int,
        val priceUsd: String,
        val crypto: CardPrice? = null,
        val card: CardPrice? = null,
    )

    @Serializable
    private class ErrorBody(val code: String? = null)

    @Serializable
    private class PlanOrderBody(
        val orderRef: String,
        val payUrl: String,
        val expiresAt: String,
        val status: String,
        val tariffId: Int? = null,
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

    @Serializable
    private class TariffNameBody(val id: Int, val name: String)

    @Serializable
    private class BillingSubscriptionBody(
        val active: Boolean = false,
        val activeUntil: String? = null,
        val unlimited: Boolean = false,
        val tariff: TariffNameBody? = null,
    )

    @Serializable
    private class OrderAnswer(
        val orderRef: String,
        val status: String,
        val payUrl: String? = null,
        val expiresAt: String? = null,
        val subscription: BillingSubscriptionBody? = null,
        val kind: String,
        val packId: Int? = null,
        val tariffId: Int? = null,
    )

    private fun BillingSubscriptionBody.toReply() = BillingSubscription(
        active = active,
        activeUntil = activeUntil,
        unlimited = unlimited,
        tariff = tariff?.let { TariffName(it.id, it.name) },
    )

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

    /**
     * Every GET carries the access token as a Bearer header.
     */
    private fun getRequest(url: HttpUrl, accessToken: String): Request =
        Request.Builder().url(url).header("Authorization", "Bearer $accessToken").get().build()

    private suspend fun <T> post(
        path: String,
        body: String,
        bearer: String?,
        httpClient: OkHttpClient = client,
        parse: (String) -> T,
    ): ApiResult<T> {
        // A base URL plus path that OkHttp cannot parse returns Unreachable before any request is
        // sent.
        val url = "$baseUrl$path".toHttpUrlOrNull()
            ?: return ApiResult.Unreachable
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .build()
        return execute(request, httpClient, parse)
    }

    /**
     * Same as the other overload, but uses the client given to the constructor.
     */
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
            httpClient.newCall(request).await()
        } catch (networkError: IOException) {
            return ApiResult.Unreachable
        }
        // Only 200..299 counts as success. Any other status becomes Rejected and keeps the HTTP
        // status.
        if (answer.status !in SUCCESS_RANGE) {
            // Поломанный JSON в теле ошибки не меняет статус - пусть та же причина, без кода.
            return ApiResult.Rejected(answer.status, errorCode(answer.text))
        }
        // A 2xx body that the parser cannot read is reported as Unreachable, the same as a network
        // failure, not as Rejected.
        return try {
            ApiResult.Success(parse(answer.text))
        } catch (badBody: SerializationException) {
            ApiResult.Unreachable
        } catch (badBodyShape: IllegalArgumentException) {
            // Сериализатор на плохих данных может бросить и IllegalArgumentException.
            ApiResult.Unreachable
        }
    }

    /**
     * SerializationException extends IllegalArgumentException, so this catch also covers broken
     * JSON. Empty text, non-JSON text or a missing "code" all give null.
     */
    private fun errorCode(text: String): String? = try {
        json.decodeFromString<ErrorBody>(text).code
    } catch (badBody: IllegalArgumentException) {
        null
    }

    /** Статус ответа и его сырое тело. */
    private class Answer(val status: Int, val text: String)

    private suspend fun Call.await(): Answer = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The whole body is read and the response closed inside use before resuming, so
                // the caller never holds an open response.
                continuation.resume(response.use { Answer(it.code, it.body.string()) })
            }
            override fun onFailure(call: Call, error: IOException) {
                continuation.resumeWithException(error)
            }
        })
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
        val SUCCESS_RANGE = 200..299
        /**
         * Unknown fields are ignored, so extra server fields do not break decoding.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
