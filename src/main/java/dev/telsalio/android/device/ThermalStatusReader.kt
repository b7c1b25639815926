/*
 * Reports the device thermal status from PowerManager, or null below Android Q, where
 * currentThermalStatus does not exist, or when no PowerManager is returned.
 */
package dev.telsalio.android.device

import android.content.Context
import android.os.Build
import android.os.PowerManager

class ThermalStatusReader(context: Context) {
    private val powerManager = context.applicationContext
        .getSystemService(PowerManager::class.java)

    fun read(): Int? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return powerManager?.currentThermalStatus
    }
}
