package dev.telsalio.android.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Ratios are width over height: about 1.778 and 0.5625. A square window is not landscape, so it
 * gets portrait.
 */
private const val LANDSCAPE_PICTURE_ASPECT = 16f / 9f
private const val PORTRAIT_PICTURE_ASPECT = 9f / 16f

/** True when the window is wider than tall. */
@Composable
fun isLandscape(): Boolean =
    LocalConfiguration.current.let { it.screenWidthDp > it.screenHeightDp }

/** The picture-frame box ratio for the active orientation: 16:9 in landscape, 9:16 in portrait. */
@Composable
fun pictureAspect(): Float = if (isLandscape()) LANDSCAPE_PICTURE_ASPECT else PORTRAIT_PICTURE_ASPECT
