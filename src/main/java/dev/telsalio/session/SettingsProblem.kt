package dev.telsalio.session

/** Problems the settings screen can report. */
enum class SettingsProblem { SettingsNotSaved, ProfileNotSaved, PreviewUnavailable }
