package dev.telsalio.account

/**
 * The server calls this module needs, kept as an interface so they can be replaced.
 */
interface ServerApi {
    suspend fun signIn(idToken: String, nonce: String): ApiResult<SignInReply>

    /**
     * Refresh and logout take the refresh token; only me takes the access token.
     */
    suspend fun refresh(refreshToken: String): ApiResult<TokenReply>

    suspend fun logout(refreshToken: String): ApiResult<Unit>

    suspend fun me(accessToken: String): ApiResult<MeReply>
}
