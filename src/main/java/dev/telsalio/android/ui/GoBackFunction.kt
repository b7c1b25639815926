/*
 * Wraps subscribedAppGoBack on the return stack and screen state as a no-argument function.
 */
package dev.telsalio.android.ui

import androidx.compose.runtime.MutableState

class GoBackFunction(private val returnStack: MutableState<List<Screen>>, private val screen: MutableState<Screen>) : () -> Unit { override fun invoke() = returnStack.subscribedAppGoBack(screen) }
