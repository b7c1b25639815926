/*
 * Bundles the tokens, email and subscription into one value-compared data class.
 */
package dev.telsalio.account

data class SignInReply(
    val tokens: TokenReply,
    val email: String,
    val subscription: SubscriptionInfo,
)
