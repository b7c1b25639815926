/*
 * Declares a suspending call that fetches the server's language list, wrapped in an ApiResult.
 */
package dev.telsalio.account

interface LanguagesApi {
    suspend fun languages(): ApiResult<List<ServerLanguage>>
}
