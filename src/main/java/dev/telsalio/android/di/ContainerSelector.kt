/*
 * Always builds a RealAppContainer as the AppContainer for the given application.
 */
package dev.telsalio.android.di

import dev.telsalio.android.TelsaLioApplication

object ContainerSelector {
    fun create(application: TelsaLioApplication): AppContainer = RealAppContainer(application)
}
