package dev.telsalio.core

/** A recognition attempt could not produce a reading. */
open class RecognitionFailure(message: String, cause: Throwable? = null) : Exception(message, cause)
