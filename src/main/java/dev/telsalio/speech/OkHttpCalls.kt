/*
 * Bridges OkHttp's callback calls into coroutines and keeps tokens out of logged messages.
 * awaitResponse enqueues the call, resumes once from whichever callback fires, and ties coroutine
 * cancellation to call.cancel().
 */
package dev.telsalio.speech

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Sends the call and hands its response to [read], closing it afterwards; cancelling the coroutine
 * cancels the call.
 */
internal suspend fun <T> Call.awaitResponse(read: (Response) -> T): T =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        // enqueue returns at once; the callbacks run later on OkHttp's threads, not the caller's.
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    // use closes the response even when read throws, so the body is never leaked.
                    response.use(read)
                } catch (error: Throwable) {
                    continuation.resumeWithException(error)
                    // The return stops the success path from resuming the continuation a second
                    // time.
                    return
                }
                continuation.resume(result)
            }

            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }
        })
    }

/** The exception's message with [token] hidden, so it can be logged. */
internal fun IOException.safeMessage(token: String?): String {
    val text = message ?: javaClass.simpleName
    // Every occurrence of the token is replaced, e.g. "bad key abc" with token "abc" becomes "bad
    // key ***".
    return if (token.isNullOrEmpty()) text else text.replace(token, "***")
}
