package dev.telsalio.account

import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the update check and the update UI state.
 */
interface UpdateController {
    /** The current state of the banner, notification and update details. */
    val state: StateFlow<UpdateUiState>
    /** Checks for an update if a check is due. */
    fun checkIfDue()
    /** Checks for an update right away. */
    fun checkNow()
    /** Asks for the update details to be shown. */
    fun requestDetails()
    /** The update details have been opened. */
    fun onDetailsOpened()
    /** The update banner was dismissed. */
    fun dismissBanner()
    /** The notification for [versionCode] was posted. */
    fun onNotificationPosted(versionCode: Int)
    /** The notification permission has been asked for. */
    fun onNotificationPermissionAsked()
}
