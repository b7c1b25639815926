/*
 * Wraps the billing controller's startTrial call as a no-argument function object.
 */
package dev.telsalio.android.ui

import dev.telsalio.account.BillingController

class StartTrialFunction(private val receiver: BillingController) : () -> Unit { override fun invoke() = receiver.startTrial() }
