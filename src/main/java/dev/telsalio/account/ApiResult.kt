package dev.telsalio.account

/** The client's whole vocabulary for subscription API calls. */
sealed interface ApiResult<out T> {
    /**
     * T is covariant, so Rejected and Unreachable, typed Nothing, fit any ApiResult type.
     */
    data class Success<T>(val value: T) : ApiResult<T>

    /** The server refused the request, with its HTTP status and an optional error code. */
    data class Rejected(val status: Int, val code: String?) : ApiResult<Nothing>

    /** The service could not be reached or its answer could not be used. */
    data object Unreachable : ApiResult<Nothing>
}
