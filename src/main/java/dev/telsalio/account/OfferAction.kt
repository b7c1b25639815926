package dev.telsalio.account

internal enum class OfferAction {
    Buy,
    Extend,
    Switch,
    ContinuePayment,
}
