package dev.telsalio.account

import kotlinx.serialization.Serializable

/** Tokens retained between launches, stored as one JSON object in the vault. */
@Serializable
class StoredSession(
    val accessToken: String,
    val refreshToken: String,
    /** Local epoch milliseconds; computed from the server expiry at receipt. */
    val accessExpiresAtMillis: Long,
    val email: String,
) {
    /**
     * Omits both tokens so printing or logging a session never reveals them.
     */
    override fun toString(): String = "StoredSession(email=$email)"
}
