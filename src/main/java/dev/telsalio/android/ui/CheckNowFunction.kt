/*
 * Wraps the billing controller's checkNow call as a no-argument function object.
 */
package dev.telsalio.android.ui

import dev.telsalio.account.BillingController

class CheckNowFunction(private val receiver: BillingController) : () -> Unit { override fun invoke() = receiver.checkNow() }
