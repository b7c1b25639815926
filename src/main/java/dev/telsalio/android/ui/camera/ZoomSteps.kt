package dev.telsalio.android.ui.camera

/**
 * The zoom ladder: 1x → 1.5x → 2x.
 */
private val ZoomSteps = listOf(1.0f, 1.5f, 2.0f)

/**
 * Returns the first zoom factor in the [ZoomSteps] ladder greater than [current] by more
 * than [ZOOM_STEP_TOLERANCE], or the first step if none remains.
 */
fun nextZoomStep(current: Float): Float =
    ZoomSteps.firstOrNull { it > current + ZOOM_STEP_TOLERANCE } ?: ZoomSteps.first()

/**
 * Absorbs float drift so a factor just below a ladder rung (e.g. 1.4999999 vs 1.5)
 * counts as that rung.
 */
private const val ZOOM_STEP_TOLERANCE = 0.05f
