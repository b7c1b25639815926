package dev.telsalio.android.ui.account

import dev.telsalio.account.CardCurrency

/** The callbacks for starting and cancelling card payments. */
internal class CardActions(
    val onPurchase: (Int?) -> Unit,
    val onPayByCard: (Int, CardCurrency) -> Unit,
    val onCancel: () -> Unit,
)
