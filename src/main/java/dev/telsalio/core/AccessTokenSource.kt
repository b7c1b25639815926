package dev.telsalio.core

/** Hands out the account's access token for calls to the server. */
interface AccessTokenSource {
    /**
     * The current access token, refreshed first when it has expired or [forceRefresh] is set
     * (after the server refused it). Null when signed out.
     */
    suspend fun accessToken(forceRefresh: Boolean): String?
}
