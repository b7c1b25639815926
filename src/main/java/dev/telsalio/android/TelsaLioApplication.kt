package dev.telsalio.android

import android.app.Application
import dev.telsalio.android.device.AppForegroundWatcher
import dev.telsalio.android.di.AppContainer
import dev.telsalio.android.di.ContainerSelector

/** The process-wide seat of the whole service. */
class TelsaLioApplication : Application() {

    /**
     * The composition root, built exactly once and only on first demand.
     *
     * Surfaces draw their dependencies from this container rather than
     * constructing their own. The [Lazy] means nothing here is instantiated
     * until something asks for it.
     */
    private val containerHolder = lazy { ContainerSelector.create(this) }

    /**
     * Reading this builds the container if it does not exist yet, which is why the stop callback
     * checks isInitialized rather than reading it.
     */
    val container: AppContainer
        get() = containerHolder.value

    override fun onCreate() {
        super.onCreate()

        // The one thing that matters when the user leaves: stop talking. Only if
        // the container was ever built — otherwise there is no controller, and
        // nothing was ever going to speak.
        registerActivityLifecycleCallbacks(AppForegroundWatcher {
            if (containerHolder.isInitialized()) container.dubController.stop()
        })
    }
}
