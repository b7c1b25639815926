/*
 * Forwards each tariff id and card currency unchanged to the billing controller's purchaseByCard,
 * so it can be passed as a two-argument function.
 */
package dev.telsalio.android.ui

import dev.telsalio.account.BillingController
import dev.telsalio.account.CardCurrency

class PurchaseByCardFunction(private val receiver: BillingController) : (Int, CardCurrency) -> Unit { override fun invoke(tariffId: Int, currency: CardCurrency) = receiver.purchaseByCard(tariffId, currency) }
