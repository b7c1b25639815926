/*
 * Carries a plan's trial offer: its state, the minutes offered, the minutes left, the expiry and
 * the reason it is unavailable.
 */
package dev.telsalio.account

data class PlanTrial(
    val state: TrialState,
    val offerMinutes: Int,
    val remainingMinutes: Int?,
    val expiresAt: String?,
    val unavailableReason: TrialUnavailableReason?,
) {
    companion object {
        /**
         * Hidden state, zero offered minutes, and every nullable field null.
         */
        val HIDDEN = PlanTrial(
            state = TrialState.Hidden,
            offerMinutes = 0,
            remainingMinutes = null,
            expiresAt = null,
            unavailableReason = null,
        )
    }
}
