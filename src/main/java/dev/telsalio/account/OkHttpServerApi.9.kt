package dev.telsalio.account

import kotlinx.serialization.Serializable

class OkHttpServerApi : ServerApi, BillingApi, UpdateApi, LanguagesApi {

    /**
     * A missing tariffId decodes as null.
     */
    @Serializable
    private class PlanOrderBody(
        val orderRef: String,
        val payUrl: String,
        val expiresAt: String,
        val status: String,
        val tariffId: Int? = null,
    )

    /**
     * A missing isCurrent or uncapped field decodes as false instead of failing.
     */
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

}
