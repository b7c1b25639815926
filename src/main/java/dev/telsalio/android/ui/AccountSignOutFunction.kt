/*
 * Wraps the account controller's signOut call as a no-argument function object.
 */
package dev.telsalio.android.ui

import dev.telsalio.account.AccountController

class AccountSignOutFunction(private val receiver: AccountController) : () -> Unit { override fun invoke() = receiver.signOut() }
