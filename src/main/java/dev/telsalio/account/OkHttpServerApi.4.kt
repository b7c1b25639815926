package dev.telsalio.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

class OkHttpServerApi : ServerApi, BillingApi, UpdateApi, LanguagesApi {

  /**
   * Encoded with json, autoRenew is omitted when false, since defaults aren't encoded.
   */
  @Serializable
  private class CardSubscriptionBody(
    val tariffId: Int,
    val autoRenew: Boolean = false,
  )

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

  private companion object {
    /**
     * Any 2xx status counts as success.
     */
    val SUCCESS_RANGE = 200..299
    val JSON_MEDIA_TYPE = "application/json".toMediaType()
    /**
     * Extra fields in server responses are skipped instead of failing decoding.
     */
    val json = Json { ignoreUnknownKeys = true }
  }
}
