/*
 * Wraps the update controller's onDetailsOpened call as a no-argument function object.
 */
package dev.telsalio.android.ui

import dev.telsalio.account.UpdateController

class DetailsOpenedFunction(private val receiver: UpdateController) : () -> Unit { override fun invoke() = receiver.onDetailsOpened() }
