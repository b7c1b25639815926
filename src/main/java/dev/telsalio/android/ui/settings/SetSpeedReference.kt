/*
 * Wraps a SettingsController as a Float callback passing each speed to setSpeed.
 */
package dev.telsalio.android.ui.settings

import dev.telsalio.session.SettingsController

internal class SetSpeedReference(
    private val receiver: SettingsController,
) : (Float) -> Unit {
    override fun invoke(speed: Float) {
        receiver.setSpeed(speed)
    }
}
