package dev.telsalio.account

/**
 * A language reported by the server, with the OCR model it uses.
 */
data class ServerLanguage(val id: String, val ocrModel: String)
