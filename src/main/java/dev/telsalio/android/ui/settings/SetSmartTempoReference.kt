/*
 * Wraps a SettingsController as a Boolean callback that forwards each toggle to setSmartTempo.
 */
package dev.telsalio.android.ui.settings

import dev.telsalio.session.SettingsController

internal class SetSmartTempoReference(
    private val receiver: SettingsController,
) : (Boolean) -> Unit {
    override fun invoke(isOn: Boolean) {
        receiver.setSmartTempo(isOn)
    }
}
