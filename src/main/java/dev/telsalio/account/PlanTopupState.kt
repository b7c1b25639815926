/*
 * Lists the four fixed states a buy-more-hours offer can be in.
 */
package dev.telsalio.account

enum class PlanTopupState {
    Available,
    LimitReached,
    TooLate,
    Hidden,
}
