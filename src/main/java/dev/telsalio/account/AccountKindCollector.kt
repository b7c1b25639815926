/*
 * Acts on each emitted account kind by calling back into the controller, keeping no state of its
 * own.
 */
package dev.telsalio.account

import kotlinx.coroutines.flow.FlowCollector

/** Reloads the plan on sign-in and clears it on sign-out. */
internal class AccountKindCollector(private val controller: DefaultBillingController) :
    FlowCollector<DefaultBillingController.AccountKind> {
    override suspend fun emit(value: DefaultBillingController.AccountKind) {
        when (value) {
            // The controller's generation is read when each sign-in arrives, not when the
            // collector was built.
            DefaultBillingController.AccountKind.SignedIn -> controller.loadPlan(controller.generation.get())
            DefaultBillingController.AccountKind.SignedOut -> controller.reset()
            // Any other kind leaves the plan as it is.
            DefaultBillingController.AccountKind.Other -> Unit
        }
    }
}
