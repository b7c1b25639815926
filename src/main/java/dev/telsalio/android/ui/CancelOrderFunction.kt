/*
 * Wraps the billing controller's cancelOrder call as a no-argument function object.
 */
package dev.telsalio.android.ui

import dev.telsalio.account.BillingController

class CancelOrderFunction(private val receiver: BillingController) : () -> Unit { override fun invoke() = receiver.cancelOrder() }
