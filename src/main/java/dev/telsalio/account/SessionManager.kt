package dev.telsalio.account

import dev.telsalio.core.AccessTokenSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Owns the stored session: loads it from the vault, writes it back, deletes
 * it when the server refuses the refresh token, and transparently refreshes
 * an expiring access token the next signed call would otherwise fail on.
 */
class SessionManager(
    private val api: ServerApi,
    private val vault: SecretVault,
    /** The scope in which shared refreshes run. */
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) : AccessTokenSource {

    // Guards isLoaded and the published session for the blocking calls load, store and clear.
    private val lock = Any()
    // A suspend-friendly lock so refreshInFlight can be checked and set without blocking a thread.
    private val refreshLock = Mutex()
    private var isLoaded = false
    private var refreshInFlight: Deferred<String?>? = null

    private val mutableSession = MutableStateFlow<StoredSession?>(null)

    /** The signed-in session, or null. Loaded from the vault on first use. */
    val session: StateFlow<StoredSession?> = mutableSession

    /** Load the stored session into [session]. Safe to call more than once. */
    fun load(): StoredSession? = synchronized(lock) {
        // The vault is read at most once; store and clear also set isLoaded, so a later load never
        // replaces their value with vault contents.
        if (!isLoaded) {
            isLoaded = true
            mutableSession.value = read()
        }
        mutableSession.value
    }

    /** Store a fresh session and publish it. */
    fun store(session: StoredSession) = synchronized(lock) {
        isLoaded = true
        mutableSession.value = session
        val body = json.encodeToString(StoredSession.serializer(), session)
        if (!vault.write(body)) log("The session could not be stored")
    }

    /** Forget the session on this device. */
    fun clear() = synchronized(lock) {
        isLoaded = true
        mutableSession.value = null
        if (!vault.delete()) log("The session could not be deleted")
    }

    override suspend fun accessToken(forceRefresh: Boolean): String? {
        val current = load() ?: return null
        // With expiry at 100_000 and now 75_000, 105_000 is not below 100_000, so it refreshes.
        val stillFresh = clock() + EXPIRY_MARGIN_MILLISECONDS < current.accessExpiresAtMillis
        if (!forceRefresh && stillFresh) return current.accessToken
        return refreshShared()
    }

    /** Concurrent callers share one refresh. */
    private suspend fun refreshShared(): String? {
        val deferred = refreshLock.withLock {
            // Runs in the shared scope, so a waiter that is cancelled does not cancel the refresh
            // other callers await. One that finished after all its waiters left is not joined again.
            refreshInFlight?.takeIf { !it.isCompleted } ?: scope.async { refreshOnce() }.also { refreshInFlight = it }
        }
        return try {
            deferred.await()
        } finally {
            // Only a finished refresh is dropped, and only if no newer one replaced it; an
            // unfinished one stays for the next caller to join.
            refreshLock.withLock { if (refreshInFlight === deferred && deferred.isCompleted) refreshInFlight = null }
        }
    }

    /**
     * One refresh. Clear the session only when the server refuses the refresh
     * token specifically (401 or 403); otherwise the current session is kept.
     */
    private suspend fun refreshOnce(): String? {
        // Uses the session current at refresh time, not the caller's earlier copy.
        val current = synchronized(lock) { mutableSession.value } ?: return null
        return when (val result = api.refresh(current.refreshToken)) {
            is ApiResult.Success -> {
                val tokens = result.value
                val next = StoredSession(
                    accessToken = tokens.accessToken,
                    refreshToken = tokens.refreshToken,
                    accessExpiresAtMillis = clock() + tokens.expiresInSeconds * MILLISECONDS_PER_SECOND,
                    email = current.email,
                )
                store(next)
                next.accessToken
            }
            // Returns the old token, which may already be expired; the session is kept.
            ApiResult.Unreachable -> current.accessToken
            is ApiResult.Rejected -> {
                if (result.status == HTTP_UNAUTHORIZED || result.status == HTTP_FORBIDDEN) {
                    log("The refresh was refused (${result.status}); the session is cleared")
                    clear()
                    null
                } else {
                    log("The refresh failed with status ${result.status}; the session is kept")
                    current.accessToken
                }
            }
        }
    }

    private fun read(): StoredSession? {
        // A missing body means no session; a damaged one is logged and treated as none.
        val body = vault.read() ?: return null
        return try {
            json.decodeFromString(StoredSession.serializer(), body)
        } catch (exception: SerializationException) {
            log("The stored session is damaged")
            null
        } catch (exception: IllegalArgumentException) {
            log("The stored session is damaged")
            null
        }
    }

    private companion object {
        /** Treat a token about to expire as already expired. */
        const val EXPIRY_MARGIN_MILLISECONDS = 30_000L

        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_FORBIDDEN = 403
        const val MILLISECONDS_PER_SECOND = 1000L

        /**
         * Extra fields in the stored JSON are ignored rather than failing the decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
