package dev.telsalio.session

import dev.telsalio.account.ApiResult
import dev.telsalio.account.LanguagesApi
import dev.telsalio.account.ServerLanguage

/**
 * Thin adapter over the account API; null when the server rejected the call or
 * could not be reached.
 */
class ServerLanguageSource(private val api: LanguagesApi) : LanguageSource {
    /**
     * Rejected and Unreachable both become null, so callers cannot tell a refusal from a lost
     * connection.
     */
    override suspend fun fetch(): List<ServerLanguage>? =
        when (val result = api.languages()) {
            is ApiResult.Success -> result.value
            is ApiResult.Rejected, ApiResult.Unreachable -> null
        }
}
