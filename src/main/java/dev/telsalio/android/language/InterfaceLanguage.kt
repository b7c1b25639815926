package dev.telsalio.android.language

/** One explicit interface language, or the user's system choice. */
enum class InterfaceLanguage {
    /**
     * Stored as an empty tag list, so the device setting applies.
     */
    System,
    Russian,
    English,
}
