package dev.telsalio.core

/** The text model the recogniser runs with. */
enum class OcrModel {
    Eslav,

    Latin,
}
