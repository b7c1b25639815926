package dev.telsalio.session

import dev.telsalio.core.AppSettings

/**
 * Loads and persists app settings, reporting each outcome as a result value.
 */
interface SettingsStore {
    fun load(): SettingsLoadResult

    /** Persists [settings] and reports the outcome. */
    fun save(settings: AppSettings): SaveResult
}
