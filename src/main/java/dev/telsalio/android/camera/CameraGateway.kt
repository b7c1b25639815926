/*
 * Contract for the camera preview and zoom: attach a preview surface to a lifecycle, set a zoom
 * ratio, watch the current ratio, then detach.
 */
package dev.telsalio.android.camera

import androidx.camera.core.Preview
import androidx.lifecycle.LifecycleOwner
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.flow.StateFlow

interface CameraGateway {
    val zoomRatio: StateFlow<Float>
    val zoomRange: ClosedFloatingPointRange<Float>

    fun attachPreview(surfaceProvider: Preview.SurfaceProvider, owner: LifecycleOwner)

    fun setZoomRatio(ratio: Float)

    fun detachPreview()
}
