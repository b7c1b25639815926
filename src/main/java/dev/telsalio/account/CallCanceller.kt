package dev.telsalio.account

import okhttp3.Call

/** Объект соответствует (Throwable?) -> Unit: при вызове отменяет okhttp-запрос. */
internal class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
    /**
     * The cause, including null, is ignored; every invocation cancels the call.
     */
    override fun invoke(e: Throwable?) {
        call.cancel()
    }
}
