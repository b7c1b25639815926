package dev.telsalio.account

import kotlinx.serialization.Serializable

// This file is an excerpt of OkHttpServerApi. It shows the private companion and the
// private serializable body classes nested in the class. Companion members used by the
// class and declared in other parts:
// private val SUCCESS_RANGE: IntRange
// private val JSON_MEDIA_TYPE: MediaType
// private val json: Json
class OkHttpServerApi : ServerApi, BillingApi, UpdateApi, LanguagesApi {

    private companion object

    // ---- wire types ----

    @Serializable
    private class CreateTopupBody(val packId: Int)

    @Serializable
    private class LanguageBody(val id: String, val ocrModel: String)

    /**
     * A response without a "languages" key decodes to an empty list rather than failing.
     */
    @Serializable
    private class LanguagesAnswer(val languages: List<LanguageBody> = emptyList())

    /**
     * An error body with no "code" field still decodes, with code left null.
     */
    @Serializable
    private class ErrorBody(val code: String? = null)
}
