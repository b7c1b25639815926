/*
 * Holds a reusable composable value that draws the ic_photo_camera drawable inside an
 * EmptyStateCircle of kind Info.
 */
package dev.telsalio.android.ui.camera

import androidx.compose.runtime.Composable

import dev.telsalio.android.R
import dev.telsalio.android.ui.components.CircleKind
import dev.telsalio.android.ui.components.EmptyStateCircle

internal val cameraPermissionIcon: @Composable () -> Unit = @Composable {
    EmptyStateCircle(iconRes = R.drawable.ic_photo_camera, kind = CircleKind.Info)
}
