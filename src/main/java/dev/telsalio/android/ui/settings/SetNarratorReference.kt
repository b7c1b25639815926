/*
 * Wraps a SettingsController as a Boolean callback that forwards each toggle to setNarrator.
 */
package dev.telsalio.android.ui.settings

import dev.telsalio.session.SettingsController

internal class SetNarratorReference(
    private val receiver: SettingsController,
) : (Boolean) -> Unit {
    override fun invoke(isOn: Boolean) {
        receiver.setNarrator(isOn)
    }
}
