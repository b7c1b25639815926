package dev.telsalio.account

import kotlinx.serialization.Serializable

/**
 * Implements four API interfaces; the nested private classes below are its JSON wire formats.
 */
class OkHttpServerApi : ServerApi, BillingApi, UpdateApi, LanguagesApi {

    private companion object

    // ---- Plano / teste ----
    @Serializable
    private class PlanTrialBody(
        val state: String? = null,
        val offerMinutes: Int = 0,
        val remainingMinutes: Int? = null,
        val expiresAt: String? = null,
        val unavailableReason: String? = null,
    )
    /**
     * refreshToken has no default, so kotlinx.serialization treats it as required.
     */
    @Serializable
    private class RefreshBody(val refreshToken: String)

    // ---- Atualizações ----
    @Serializable
    private class ReleaseAnswer(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val notes: Map<String, List<String>> = emptyMap(),
    )

}
