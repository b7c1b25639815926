package dev.telsalio.account

import java.time.Instant
import java.time.format.DateTimeParseException

// Pure, testable contract of the billing screen: how an offer behaves in the
// current state.

/**
 * Ruble cards are offered only to Russian users. If no currency is left,
 * USD is offered instead of an empty list.
 */
fun cardCurrenciesFor(
    card: CardOffer,
    isRussian: Boolean,
): List<CardCurrency> {
    val currencies =
        card.currencies.filter { currency ->
            currency != CardCurrency.Rub || isRussian
        }
    // ifEmpty ensures the caller never gets an empty list to pick a default from.
    return currencies.ifEmpty { listOf(CardCurrency.Usd) }
}

/** Chooses the card currency selected by default. */
fun defaultCardCurrency(
    currencies: List<CardCurrency>,
    isRussian: Boolean,
): CardCurrency {
    // Falls back from the preferred currency to USD, then to the first listed, then to USD for an
    // empty list.
    val preferred = if (isRussian) CardCurrency.Rub else CardCurrency.Usd
    return when {
        preferred in currencies -> preferred
        CardCurrency.Usd in currencies -> CardCurrency.Usd
        else -> currencies.firstOrNull() ?: CardCurrency.Usd
    }
}

/**
 * The order the flow tracks and the one whose form is shown: a subscription
 * first, then an in-flight card subscription, then a top-up.
 */
fun trackedOrder(state: BillingUiState): OpenOrder? = state.openOrder ?: state.cardOrder ?: state.topupOrder

/** Every unresolved order in the state. */
fun openOrders(state: BillingUiState): List<OpenOrder> = listOfNotNull(state.openOrder, state.cardOrder, state.topupOrder)

/** Can this offer be activated right now? Pure read of the current state. */
fun isOfferEnabled(
    offer: BillingOffer,
    state: BillingUiState,
): Boolean {
    // Busy or unknown access disables every offer, even the one whose payment is pending.
    if (state.isBusy || state.access == PurchaseAccess.Unknown) return false
    if (!state.isWaitingForPayment) return true
    // A payment is pending: only its own tariff's offer stays active.
    return state.openOrder != null &&
        state.openOrder.tariffId == offer.tariffId
}

/** Decides what pressing the card should do for this offer in this state. */
fun offerAction(
    offer: BillingOffer,
    hasActiveSubscription: Boolean,
    openOrder: OpenOrder?,
    nowMillis: Long,
): OfferAction {
    // An order whose expiry is at or before now is stale, so its offer falls through to Buy,
    // Extend or Switch.
    val pending =
        openOrder != null &&
            openOrder.expiresAtMillis > nowMillis &&
            openOrder?.tariffId == offer.tariffId
    if (pending) return OfferAction.ContinuePayment
    // Without an active subscription a purchase is always a fresh one.
    if (!hasActiveSubscription) return OfferAction.Buy
    // Plan unknown (no tariff id) — extend what is being paid for.
    if (offer.tariffId == null || offer.isCurrent) return OfferAction.Extend
    // Reached only with an active subscription and a known tariff other than the current one.
    return OfferAction.Switch
}

/** Top-ups need available purchases and no open subscription or card order. */
fun isTopupEnabled(state: BillingUiState): Boolean =
    !state.isBusy &&
        state.access == PurchaseAccess.Available &&
        state.openOrder == null &&
        state.cardOrder == null

/** Subscription is active while the expiry exists and lies in the future. */
fun hasActiveSubscription(
    activeUntilMillis: Long?,
    nowMillis: Long,
): Boolean = activeUntilMillis != null && activeUntilMillis > nowMillis

/** Parses an instant; anything unparseable counts as "no date". */
fun parseInstantMillis(text: String?): Long? =
    text?.let {
        // Null input returns null without parsing; only DateTimeParseException is caught.
        try {
            Instant.parse(it).toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }
