/*
 * Closed set of update check results, where only Available carries UpdateInfo.
 */
package dev.telsalio.account

sealed interface UpdateStatus {
    data object Unknown : UpdateStatus
    data object UpToDate : UpdateStatus
    data class Available(val info: UpdateInfo) : UpdateStatus
}
