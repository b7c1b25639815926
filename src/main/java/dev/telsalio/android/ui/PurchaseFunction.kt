/*
 * Forwards a tariff id, which may be null, to the billing controller's purchase call.
 */
package dev.telsalio.android.ui

import dev.telsalio.account.BillingController

class PurchaseFunction(private val receiver: BillingController) : (Int?) -> Unit { override fun invoke(tariffId: Int?) = receiver.purchase(tariffId) }
