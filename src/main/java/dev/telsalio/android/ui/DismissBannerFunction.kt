/*
 * Wraps the update controller's dismissBanner call as a no-argument function object.
 */
package dev.telsalio.android.ui

import dev.telsalio.account.UpdateController

class DismissBannerFunction(private val receiver: UpdateController) : () -> Unit { override fun invoke() = receiver.dismissBanner() }
