/*
 * Forwards each zoom ratio to the container's subscribedAppSetZoom as a one-argument function.
 */
package dev.telsalio.android.ui

import dev.telsalio.android.di.AppContainer

class SetZoomFunction(private val container: AppContainer) : (Float) -> Unit { override fun invoke(ratio: Float) = container.subscribedAppSetZoom(ratio) }
