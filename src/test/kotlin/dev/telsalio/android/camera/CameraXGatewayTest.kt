/*
 * Feeds a drawn picture through StandInCamera into CameraXGateway and checks the cropped frame
 * that the FrameHandler receives. The region is requested before the camera provider is ready, and
 * the picture is shown again and again until a frame arrives. The frame keeps the full picture
 * size, while its image holds only the requested region.
 */
package dev.telsalio.android.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.activity.ComponentActivity
import androidx.camera.core.Preview
import dev.telsalio.core.PixelRect
import dev.telsalio.session.CameraFrame
import dev.telsalio.session.FrameHandler
import dev.telsalio.session.FrameOutcome
import dev.telsalio.session.FrameRequest
import dev.telsalio.stubs.StandInCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraXGatewayTest {
    @Test
    fun deliversTheRequestedRegionOfAFrameDrawnInFrontOfTheCamera() {
        val app = RuntimeEnvironment.getApplication()
        // Installed before the gateway is built, so the gateway finds this camera.
        StandInCamera.install(app)
        val gateway = CameraXGateway(app)
        // The preview surface request is refused, so only the frames delivered to the handler are
        // checked.
        gateway.attachPreview({ request -> request.willNotProvideSurface() }, Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        var frame: CameraFrame? = null
        val frames = java.util.concurrent.LinkedBlockingQueue<CameraFrame>()
        val handler = object : FrameHandler {
            // The handler may run off the test thread, so frames go through a blocking queue.
            override fun onFrame(frame: CameraFrame) = FrameOutcome.NoText.also { frames.add(frame) }
        }
        // Asked before the camera provider is up, as a quick tap on Calibrate does.
        assertTrue(gateway.start(FrameRequest.Region(PixelRect(40, 1500, 1000, 200)), handler))
        // A subtitle line, black on white, in the lower part of an upright picture.
        val picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply {
            drawColor(Color.WHITE)
            drawText("HELLO THERE", 60f, 1640f, Paint().apply { textSize = 120f; color = Color.BLACK })
        }
        // Gives the gateway 20 seconds to attach its readers before the loop fails.
        val end = System.currentTimeMillis() + 20_000
        while (frame == null) {
            check(System.currentTimeMillis() < end) { "No frame; readers ${StandInCamera.readers.size}" }
            // Shown again on every pass, because a frame shown before a reader is attached is
            // never delivered.
            StandInCamera.show(picture)
            ShadowLooper.idleMainLooper()
            frame = frames.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        gateway.stop()
        val image = frame!!.image
        // The frame keeps the picture's 1080 by 1920 size, while its image is the 1000 by 200
        // crop.
        assertEquals(listOf(1080, 1920, 1000, 200), listOf(frame.frameWidth, frame.frameHeight, image.width, image.height))
        // Text pixels are dark, the margin is white.
        assertTrue((0 until image.width).any { x -> (0 until image.height).any { y -> image.green(x, y) < 80 } })
        // The crop's top-right pixel lies away from the text and must still be white.
        assertTrue(image.green(image.width - 1, 0) > 200)
    }
}
