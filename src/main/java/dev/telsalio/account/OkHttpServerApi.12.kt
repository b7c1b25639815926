package dev.telsalio.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

class OkHttpServerApi(
    private val getApiBase: () -> String,
    private val client: OkHttpClient,
    private val refreshTokens: (suspend () -> TokensResponse)? = null,
    private val replyPublicBaseUrl: String? = null,
    private val uploadHttpClient: OkHttpClient? = null
) : ServerApi, BillingApi, UpdateApi, LanguagesApi {

    private companion object {
        const val SUCCESS = 200
        const val HTTP_ERROR_MIN = 400
        /**
         * Covers 200 through 399, because `until` excludes 400, so 3xx statuses count as success
         * too.
         */
        val SUCCESS_RANGE = SUCCESS until HTTP_ERROR_MIN
        /** Maximum number of characters kept from a failed request's body. */
        const val MAX_ERROR_BODY_CHARS = 2_000

        val JSON_MEDIA_TYPE: MediaType = "application/json".toMediaType()

        /**
         * Unknown response fields are ignored instead of failing the decode, and null properties
         * are left out of encoded bodies.
         */
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }

    @Serializable
    private class TokensBody(
        val accessToken: String,
        val refreshToken: String,
        val expiresIn: Long
    )

    @Serializable
    private class TariffNameBody(val id: Int, val name: String)

    /**
     * The defaults let a pack that lacks these fields still decode.
     */
    @Serializable
    private class TopupPackBody(
        val id: Int,
        val hours: Int = 0,
        val priceUsd: String = "",
        val crypto: Boolean = false,
        val card: Boolean = false
    )

}
