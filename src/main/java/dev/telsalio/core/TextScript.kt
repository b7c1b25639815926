package dev.telsalio.core

/** Scripts the pipeline can translate between. */
enum class TextScript { Cyrillic, Latin }
