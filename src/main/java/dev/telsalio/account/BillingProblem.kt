/*
 * Enumerates why a billing action can fail; three values concern top-ups and two concern card
 * orders.
 */
package dev.telsalio.account

/** Why a billing action failed. */
enum class BillingProblem {
    NoConnection,
    TooManyAttempts,
    Unavailable,
    InvoiceExpired,
    CardSubscriptionActive,
    CardBusy,
    TopupLimitReached,
    TopupTooLate,
    TopupNoSubscription,
}
