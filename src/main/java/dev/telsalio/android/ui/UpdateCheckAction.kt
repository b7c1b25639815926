package dev.telsalio.android.ui

import dev.telsalio.android.di.AppContainer

/** Coroutine body that asks the update controller to check for an update now. */
suspend fun AppContainer.checkForUpdateNow() {
    // Does nothing but call checkNow, and returns once it returns.
    this.updateController.checkNow()
}
