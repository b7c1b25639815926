package dev.telsalio.account

class OkHttpServerApi : ServerApi, BillingApi, UpdateApi, LanguagesApi {
    /**
     * Every field has a default, so a missing JSON key decodes as inactive, empty or null instead
     * of failing.
     */
    @kotlinx.serialization.Serializable
    private class BillingSubscriptionBody(
        val active: Boolean = false,
        val activeUntil: String? = null,
        val unlimited: Boolean = false,
        val tariff: TariffNameBody? = null,
    )

    /**
     * Omitted lists decode as empty, omitted order or subscription as null.
     */
    @kotlinx.serialization.Serializable
    private class CardPlanBody(
        val enabled: Boolean = false,
        val currencies: List<String> = emptyList(),
        val tariffIds: List<Int> = emptyList(),
        val openOrder: PlanOrderBody? = null,
        val subscription: CardSubscriptionBody? = null,
    )
}
