package dev.telsalio.session

import dev.telsalio.core.AppSettings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the current settings and saves changes through the [SettingsStore].
 */
class SettingsRepository(
    private val store: SettingsStore,
) {
    /**
     * Starts at defaults, so readers have a value before load runs and after an unreadable file.
     */
    private val mutableSettings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = mutableSettings

    /** Set once if the file was unreadable; the file is left alone from then on. */
    private var isFileDamaged = false

    /**
     * Guards both load and update, so a change never interleaves with loading or with setting the
     * damage flag.
     */
    private val lock = Any()

    /** Loads what is on disk; defaults (and no overwrites) if it is unreadable. */
    fun load() = synchronized(lock) {
        when (val result = store.load()) {
            is SettingsLoadResult.Loaded -> mutableSettings.value = result.settings
            // The in-memory defaults stay in place, and this class never clears the flag.
            SettingsLoadResult.Unreadable -> isFileDamaged = true
        }
    }

    /** Applies a whole-settings change and, unless the file is damaged, saves it. */
    fun update(change: (AppSettings) -> AppSettings): SaveResult = synchronized(lock) {
        val next = change(mutableSettings.value)
        // The change still takes effect in memory when the file is damaged. Only the save is
        // skipped.
        mutableSettings.value = next
        if (isFileDamaged) {
            SaveResult.Failed("The settings file is damaged and was not overwritten")
        } else {
            store.save(next)
        }
    }
}
