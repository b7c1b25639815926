/*
 * Wraps the account controller's retry call as a no-argument function object.
 */
package dev.telsalio.android.ui

import dev.telsalio.account.AccountController

class RetryFunction(private val receiver: AccountController) : () -> Unit { override fun invoke() = receiver.retry() }
