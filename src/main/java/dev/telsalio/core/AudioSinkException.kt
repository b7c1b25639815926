package dev.telsalio.core

/** Thrown when [AudioSink.start] can't bring the output up. */
class AudioSinkException(message: String, cause: Throwable? = null) : Exception(message, cause)
