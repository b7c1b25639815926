package dev.telsalio.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.geometry.Offset
import dev.telsalio.android.MainActivity
import dev.telsalio.android.ui.camera.nextZoomStep
import dev.telsalio.stubs.StandInCamera
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** Capture and dubbing jobs (11-17), run from MainActivity with frames drawn in front of the stand-in camera. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureJobsTest : AppTestBase() {
    private val gateway get() = app.container.cameraGateway

    @Before
    fun camera() {
        StandInCamera.install(app)
    }

    /** Ends what the test left running and shuts CameraX down, so the next test's app gets its own. */
    @After
    fun stopCapture() {
        app.container.run { dubController.stop(); readingPreviewController.stop(); calibrationController.cancel() }
        val provider = ProcessCameraProvider.getInstance(app)
        waitUntil { provider.isDone }
        val shutdown = provider.get().shutdownAsync()
        waitUntil { shutdown.isDone }
        StandInCamera.readers.clear()
    }

    /** Signs in and takes the offered trial; the camera is allowed beforehand when [granted]. */
    private fun openCamera(granted: Boolean = true): ActivityController<MainActivity> {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        server.offerTrial(30)
        return signIn().also {
            check(screen.waitFor("Try 30 minutes free", 30_000)) {
                "${app.container.accountController.state.value} ${listOf("/auth/google", "/me", "/auth/refresh").map(server::calls)}"
            }
            tap("Try 30 minutes free")
        }
    }

    /** An upright camera picture of the game: subtitle [lines] (speaker: text), white serif on black, in its lower part. */
    private fun picture(vararg lines: String) = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888).apply {
        val paint = Paint().apply { color = Color.WHITE; textSize = 52f; isAntiAlias = true; typeface = Typeface.SERIF }
        Canvas(this).run {
            drawColor(Color.BLACK)
            lines.forEachIndexed { i, line -> drawText(line, 60f, 1580f + i * 90f, paint) }
        }
    }

    /** Keeps [picture] in front of the camera until [condition] holds. */
    private fun showing(picture: Bitmap, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out on ${screen.texts()}" }
            StandInCamera.show(picture)
            screen.idle(200)
        }
    }

    private fun waitUntil(condition: () -> Boolean) = showing(picture(), condition)

    @Test
    fun job11CameraPermissionThenPreviewAndZoom() {
        val activity = openCamera(granted = false).get()
        tap("Continue")
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        sees("Calibrate", "1.0×")
        // The preview binds the camera, whose zoom state then gives the range.
        waitUntil { gateway.zoomRange.endInclusive > 1f }
        screen.gesture(Offset(0.2f, 0.4f) to Offset(0.15f, 0.3f), Offset(0.3f, 0.55f) to Offset(0.35f, 0.65f))
        waitUntil { gateway.zoomRatio.value > 1.1f }
        val pinched = gateway.zoomRatio.value
        tap("×")
        waitUntil { gateway.zoomRatio.value == nextZoomStep(pinched) }
    }
}
