package dev.telsalio.android.ui

import androidx.compose.runtime.MutableState

/**
 * subscribedAppGoBack gets the return stack as its receiver and the current screen as its
 * argument.
 */
class GoBackFunction(private val returnStackDelegate: MutableState<List<Screen>>, private val screenDelegate: MutableState<Screen>) : () -> Unit { override fun invoke() = returnStackDelegate.subscribedAppGoBack(screenDelegate) }
