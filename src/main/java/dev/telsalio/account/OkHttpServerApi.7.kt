package dev.telsalio.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

class OkHttpServerApi : ServerApi, BillingApi, UpdateApi, LanguagesApi {

    private companion object {
        val SUCCESS_RANGE = 200..299
        val JSON_MEDIA_TYPE = "application/json".toMediaType()

        val json = Json {
            // Fields the server adds later are skipped on decode instead of failing it.
            ignoreUnknownKeys = true
            // Null properties are omitted from encoded JSON rather than written as explicit nulls.
            explicitNulls = false
        }
    }

    // region request / answer transport models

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

    // endregion
}
