// Stand-in for the phone's back camera, for tests and the start command. install() adds a back
// camera (1920x1080 YUV, sensor turned 90 degrees as on a phone) to Robolectric's CameraManager
// and configures CameraX with its own Camera2 implementation, so ProcessCameraProvider starts and
// binds the app's use cases as on a device. Robolectric's camera delivers no pictures, so show()
// plays the part of the sensor: each open ImageReader (the one CameraX's ImageAnalysis reads) gets
// the picture as its next image, with YUV planes made from it; from there CameraX's own analysis
// pipeline hands an ImageProxy to the app's analyzer. The shadows here are registered in
// src/test/resources/robolectric.properties.
package dev.telsalio.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.ImageReader
import android.util.Range
import android.view.Surface
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowImageReader

object StandInCamera {
    const val SENSOR_WIDTH = 1920
    const val SENSOR_HEIGHT = 1080

    /** The picture in front of the camera, upright: SENSOR_HEIGHT wide, SENSOR_WIDTH tall. */
    @Volatile
    private var upright: IntArray? = null
    internal val readers = CopyOnWriteArrayList<StandInImageReader>()

    /** Adds the back camera and hands CameraX its Camera2 configuration; once per test, before the app uses the camera. */
    fun install(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)!!
        if (manager.cameraIdList.isEmpty()) Shadow.extract<ShadowCameraManager>(manager).addCamera("0", characteristics())
        // A provider left by an earlier test in this process is shut down, so CameraX starts
        // again on this application and its camera.
        try {
            ProcessCameraProvider.shutdown().get(5, TimeUnit.SECONDS)
        } catch (failed: Exception) {
            // Nothing was running, or it was already gone.
        }
        readers.clear()
        upright = null
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
    }

    /** Puts [picture] (upright, any size) in front of the camera and sends it to every open reader. */
    fun show(picture: Bitmap) {
        val scaled = Bitmap.createScaledBitmap(picture, SENSOR_HEIGHT, SENSOR_WIDTH, true)
        upright = IntArray(SENSOR_WIDTH * SENSOR_HEIGHT).also { scaled.getPixels(it, 0, SENSOR_HEIGHT, 0, 0, SENSOR_HEIGHT, SENSOR_WIDTH) }
        for (reader in readers) reader.post()
    }

    /** The Y, U and V planes (U and V at half resolution) of the sensor's buffer: the upright picture turned back 90 degrees. */
    internal fun planes(width: Int, height: Int): List<Triple<ByteBuffer, Int, Int>> {
        val pixels = upright ?: IntArray(SENSOR_WIDTH * SENSOR_HEIGHT)
        val y = ByteArray(width * height)
        val u = ByteArray(width / 2 * (height / 2))
        val v = ByteArray(width / 2 * (height / 2))
        for (by in 0 until height) for (bx in 0 until width) {
            // The app turns the buffer 90 degrees clockwise: buffer (bx, by) shows upright (height - 1 - by, bx).
            val ux = (height - 1 - by) * SENSOR_HEIGHT / height
            val uy = bx * SENSOR_WIDTH / width
            val color = pixels[uy * SENSOR_HEIGHT + ux]
            val r = Color.red(color); val g = Color.green(color); val b = Color.blue(color)
            y[by * width + bx] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte()
            if (bx % 2 == 0 && by % 2 == 0) {
                val c = by / 2 * (width / 2) + bx / 2
                u[c] = (128 - 0.169 * r - 0.331 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
                v[c] = (128 + 0.5 * r - 0.419 * g - 0.081 * b).toInt().coerceIn(0, 255).toByte()
            }
        }
        // U and V come back as separate planes with a pixel stride of 1, while YUV_420_888 from a
        // device may give U and V a pixel stride of 2 over interleaved data, so a reader tested
        // here has met only the planar layout.
        return listOf(Triple(ByteBuffer.wrap(y), width, 1), Triple(ByteBuffer.wrap(u), width / 2, 1), Triple(ByteBuffer.wrap(v), width / 2, 1))
    }

    private fun characteristics(): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        // A phone's digital zoom, up to 4x.
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
        // The map holds HAL formats: 0x21 is the JPEG blob.
        // Smaller sizes too: Robolectric's screen is small, and a preview is held to its size.
        val formats = intArrayOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE, 0x21)
        val streams = formats.flatMap { format -> SIZES.map { (w, h) -> Triple(format, w, h) } }
        val sizes = streams.map { (f, w, h) -> StreamConfiguration(f, w, h, false) }.toTypedArray()
        val frames = streams.map { (f, w, h) -> StreamConfigurationDuration(f, w, h, FRAME_NANOS) }.toTypedArray()
        val stalls = streams.map { (f, w, h) -> StreamConfigurationDuration(f, w, h, 0) }.toTypedArray()
        shadow.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMap(
                sizes, frames, stalls, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, false,
            ),
        )
        return characteristics
    }

    private const val FRAME_NANOS = 33_333_333L
    private val SIZES = listOf(SENSOR_WIDTH to SENSOR_HEIGHT, 1280 to 720, 640 to 480, 320 to 240)
}

/** Robolectric's ImageReader, keeping the readers that are open so the camera can feed them. */
@Implements(ImageReader::class)
class StandInImageReader : ShadowImageReader() {
    private var surface: Surface? = null

    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also {
        surface = it
        StandInCamera.readers += this
    }

    @Implementation
    override fun close() {
        StandInCamera.readers -= this
        super.close()
    }

    /** One buffer queued on the reader's surface, as the camera would. */
    internal fun post() {
        val target = surface ?: return
        // The queued frame is an empty canvas with nothing drawn into it, unlike a real camera's
        // buffer, so only code that reads the image's planes sees the picture.
        target.unlockCanvasAndPost(target.lockCanvas(null))
    }
}

/** An image of such a reader, whose planes come from the picture in front of the camera. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class StandInCameraImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Any

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, readerUsage: Long): Any {
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val constructor = planeClass.getDeclaredConstructor(planeClass.enclosingClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
            .apply { isAccessible = true }
        val planes = StandInCamera.planes(width, height).take(numPlanes)
        val array = java.lang.reflect.Array.newInstance(planeClass, planes.size)
        planes.forEachIndexed { index, (buffer, rowStride, pixelStride) ->
            java.lang.reflect.Array.set(array, index, constructor.newInstance(image, rowStride, pixelStride, buffer))
        }
        return array
    }
}
