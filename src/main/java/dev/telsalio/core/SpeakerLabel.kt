package dev.telsalio.core

/** Whether a row names its speaker, and how. */
enum class SpeakerLabel { ColonAfterName, None }
