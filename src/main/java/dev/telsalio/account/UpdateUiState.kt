/*
 * Immutable update screen state that defaults to Unknown status, no banner, no notification
 * version code and no request flags.
 */
package dev.telsalio.account

data class UpdateUiState(
    val status: UpdateStatus = UpdateStatus.Unknown,
    val isBannerVisible: Boolean = false,
    val notificationVersionCode: Int? = null,
    val wasNotificationPermissionAsked: Boolean = false,
    val isDetailsRequested: Boolean = false,
)
