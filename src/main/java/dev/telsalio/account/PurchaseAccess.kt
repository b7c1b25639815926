/*
 * Lists the four purchase access states, starting with Unknown.
 */
package dev.telsalio.account

enum class PurchaseAccess {
    Unknown,
    Available,
    Unlimited,
    Disabled,
}
