package dev.telsalio.account

import kotlinx.serialization.Serializable

internal class OkHttpServerApi : ServerApi, BillingApi, UpdateApi, LanguagesApi {
    /**
     * Topup state returned by the server. Every field is optional and falls back to its
     * default when missing.
     */
    @Serializable
    private class TopupsBody(
        val state: String? = null,
        val packs: List<TopupPackBody> = emptyList(),
        val boughtInWindow: Int = 0,
        val maxPerWindow: Int = 0,
        val resetsAt: String? = null,
        val openOrder: PlanOrderBody? = null,
    )

    /**
     * Unlike TopupsBody, no field has a default, so decoding fails when the server omits any of
     * these four counts.
     */
    @Serializable
    private class UsageBody(
        val requestsUsed: Long,
        val requestsLimit: Long,
        val charactersUsed: Long,
        val charactersLimit: Long,
    )
}
