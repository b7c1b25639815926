/*
 * Lists four offer actions: Buy, Extend, Switch and ContinuePayment, in that order.
 */
package dev.telsalio.account

enum class OfferAction {
    Buy,
    Extend,
    Switch,
    ContinuePayment,
}
