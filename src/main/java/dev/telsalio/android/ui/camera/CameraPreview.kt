/*
 * Shows the camera feed in Compose by wrapping one remembered PreviewView and attaching its
 * surface provider to the gateway while this composable is in composition.
 */
package dev.telsalio.android.ui.camera

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner

import dev.telsalio.android.camera.CameraGateway

@Composable
fun CameraPreview(gateway: CameraGateway, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so that recomposition reuses the view the gateway is bound to; FIT_CENTER
    // letterboxes the feed against black.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FIT_CENTER
            setBackgroundColor(android.graphics.Color.BLACK)
        }
    }

    // A change of view or lifecycle owner detaches the old preview before attaching it anew.
    DisposableEffect(previewView, lifecycleOwner) {
        gateway.attachPreview(previewView.surfaceProvider, lifecycleOwner)
        onDispose { gateway.detachPreview() }
    }

    AndroidView(factory = { previewView }, modifier = modifier.fillMaxSize())
}
