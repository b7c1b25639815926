/*
 * Value type whose open order and subscription are nullable, so either may be absent.
 */
package dev.telsalio.account

data class CardPlan(
    val currencies: List<CardCurrency>,
    val tariffIds: List<Int>,
    val openOrder: PlanOrder?,
    val subscription: CardSubscription?,
)
