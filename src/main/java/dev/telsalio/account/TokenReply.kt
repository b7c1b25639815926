package dev.telsalio.account

/**
 * The session tokens and how long the access token lives.
 *
 * [toString] leaves the tokens out so they never end up in logs.
 */
class TokenReply(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Long,
) {
    /**
     * Example: expiresInSeconds 3600 prints as TokenReply(expiresInSeconds=3600).
     */
    override fun toString(): String = "TokenReply(expiresInSeconds=$expiresInSeconds)"
}
