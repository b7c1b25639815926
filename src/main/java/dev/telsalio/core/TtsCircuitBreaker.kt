/*
 * Blocks requests while open: each counted failure reopens it for the configured step matching the
 * failure count, and a success closes it fully.
 */
package dev.telsalio.core

class TtsCircuitBreaker(config: EngineConfig = EngineConfig.standard) {
    private val steps = config.breakerStepsSeconds
    private var failureCount = 0
    private var openUntil: Double? = null
    private var lastFailureAt: Double? = null

    fun allows(now: Double): Boolean {
        val openUntil = this.openUntil
        // Reopens on its own once now reaches openUntil.
        return openUntil == null || now >= openUntil
    }

    /** Failures of requests started before the last recorded failure are ignored. */
    fun recordFailure(now: Double, requestStartedAt: Double) {
        val lastFailureAt = this.lastFailureAt
        if (lastFailureAt != null && requestStartedAt < lastFailureAt) return
        this.lastFailureAt = now
        failureCount += 1
        if (steps.isEmpty()) return
        // A count past the last step reuses that step: with steps [5, 30], a third failure at 100
        // stays open until 130.
        openUntil = now + steps[minOf(failureCount, steps.size) - 1]
    }

    fun recordSuccess() {
        failureCount = 0
        openUntil = null
        lastFailureAt = null
    }
}
