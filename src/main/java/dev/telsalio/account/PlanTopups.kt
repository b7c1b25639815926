/*
 * Carries a plan's top-up offer: its state, packs, and purchases made in the current window
 * against the window's cap.
 */
package dev.telsalio.account

data class PlanTopups(
    val state: PlanTopupState,
    val packs: List<PlanTopupPack>,
    val boughtInWindow: Int,
    val maxPerWindow: Int,
    val resetsAt: String?,
    val openOrder: PlanOrder?,
) {
    companion object {
        /**
         * Hidden state, no packs, zero counts, and no reset time or open order.
         */
        val HIDDEN = PlanTopups(
            state = PlanTopupState.Hidden,
            packs = emptyList(),
            boughtInWindow = 0,
            maxPerWindow = 0,
            resetsAt = null,
            openOrder = null,
        )
    }
}
