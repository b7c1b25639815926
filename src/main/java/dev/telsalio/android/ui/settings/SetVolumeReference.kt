/*
 * Wraps a SettingsController as an Int callback passing each percent to setVolume.
 */
package dev.telsalio.android.ui.settings

import dev.telsalio.session.SettingsController

internal class SetVolumeReference(
    private val receiver: SettingsController,
) : (Int) -> Unit {
    override fun invoke(percent: Int) = receiver.setVolume(percent)
}
