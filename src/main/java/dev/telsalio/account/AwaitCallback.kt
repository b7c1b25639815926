/*
 * Turns an OkHttp callback into a coroutine result: a failure resumes the continuation with its
 * IOException, and a response resumes it with the response's code and body, but only while the
 * continuation is still active.
 */
package dev.telsalio.account

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AwaitCallback(
    private val cont: CancellableContinuation<OkHttpServerApi.Answer>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (cont.isActive) cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { r ->
            val answer = try {
                // A missing body becomes an empty string, and an error while reading the body
                // resumes the coroutine with that exception instead.
                OkHttpServerApi.Answer(r.code, r.body?.string().orEmpty())
            } catch (e: IOException) {
                if (cont.isActive) cont.resumeWithException(e)
                return
            }
            if (cont.isActive) cont.resume(answer)
        }
    }
}
