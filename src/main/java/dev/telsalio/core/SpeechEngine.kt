package dev.telsalio.core

/** The speech synthesis engine. */
enum class SpeechEngine { Chirp, Gemini }
