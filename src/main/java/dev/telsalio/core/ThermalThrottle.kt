package dev.telsalio.core

/**
 * Thermal gate that re-reads the device status periodically and reports read failures once
 * per run of consecutive failures.
 */
class ThermalThrottle(
    private val readStatus: () -> Int?,
    private val config: EngineConfig = EngineConfig.standard,
    private val onReadFailed: (RuntimeException) -> Unit = {},
) {
    private var lastReadNanos: Long? = null
    private var isHot = false
    private var lastReadFailed = false

    /** Whether the device is currently considered throttled; re-reads only when the period elapsed. */
    fun isThrottled(nowNanos: Long): Boolean {
        val last = lastReadNanos
        // The first call always reads. The elapsed time is in fractional seconds.
        if (last == null || (nowNanos - last) / NANOS_PER_SECOND >= config.thermalRereadSeconds) {
            // Set before reading, so a failed read also waits a full period.
            lastReadNanos = nowNanos
            isHot = read()
        }
        return isHot
    }

    /** A failed read counts as "not hot". */
    private fun read(): Boolean {
        val status = try {
            // Any completed read, even one giving null, ends a failure run.
            readStatus().also { lastReadFailed = false }
        } catch (error: RuntimeException) {
            // Reports only the first failure of a run.
            if (!lastReadFailed) onReadFailed(error)
            lastReadFailed = true
            null
        }
        // Null or a failed read means not hot.
        return status != null && status >= config.thermalThrottleStatus
    }

    private companion object {
        const val NANOS_PER_SECOND = 1e9
    }
}
