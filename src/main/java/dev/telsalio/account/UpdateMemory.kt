/*
 * Holds what UpdateStore loads and saves; every field defaults to zero or false.
 */
package dev.telsalio.account

data class UpdateMemory(
    val dismissedVersionCode: Int = 0,
    val notifiedVersionCode: Int = 0,
    val wasNotificationPermissionAsked: Boolean = false,
)
