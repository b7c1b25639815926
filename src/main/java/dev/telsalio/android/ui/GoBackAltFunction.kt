package dev.telsalio.android.ui

import androidx.compose.runtime.MutableState

/**
 * Same behaviour as GoBackFunction, with the same call and the same states.
 */
class GoBackAltFunction(private val returnStackDelegate: MutableState<List<Screen>>, private val screenDelegate: MutableState<Screen>) : () -> Unit { override fun invoke() = returnStackDelegate.subscribedAppGoBack(screenDelegate) }
