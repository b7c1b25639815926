package dev.telsalio.account

import kotlinx.serialization.Serializable

class OkHttpServerApi : ServerApi, BillingApi, UpdateApi, LanguagesApi {

    private companion object

    /**
     * No defaults here, so decoding fails if any field is missing.
     */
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

    /**
     * Absent fields decode to their defaults, so a reply without subscription data reads as
     * inactive, no end date.
     */
    @Serializable
    private class SubscriptionBody(
        val active: Boolean = false,
        val activeUntil: String? = null,
    )

}
