package dev.telsalio.account

import kotlinx.serialization.Serializable

/**
 * Implements all four client interfaces. Its private PlanAnswer defaults every field, so a plan
 * reply lacking keys still decodes, with enabled and canPurchase false.
 */
class OkHttpServerApi : ServerApi, BillingApi, UpdateApi, LanguagesApi {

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
}
