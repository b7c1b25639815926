package dev.telsalio.account

import kotlinx.serialization.Serializable

class OkHttpServerApi : ServerApi, BillingApi, UpdateApi, LanguagesApi {

    /**
     * Deserialization fails unless email, subscription and usage are all present; the other fields
     * become null when the response omits them.
     */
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
}
