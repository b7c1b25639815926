package dev.telsalio.android.ui.settings

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import dev.telsalio.android.R

/**
 * The top-level settings tabs (General / Game / Voice), each with a label and an icon.
 */
internal enum class SettingsTab(
    @param:StringRes val labelRes: Int,
    @param:DrawableRes val iconRes: Int,
) {
    /**
     * Entries keep declaration order, so moving one changes its ordinal and its place in entries.
     */
    General(R.string.settings_nav_general, R.drawable.ic_person),
    Game(R.string.settings_nav_game, R.drawable.ic_gamepad),
    Voice(R.string.settings_nav_voice, R.drawable.ic_record_voice_over),
    ;
}
