package dev.telsalio.android.ui.settings

import dev.telsalio.session.SettingsController

/**
 * Function object that passes each value to setSpeed on the held controller.
 */
internal class SetSpeedReference(
    private val receiver: SettingsController,
) : (Float) -> Unit {
    override fun invoke(p1: Float) {
        receiver.setSpeed(p1)
    }
}
