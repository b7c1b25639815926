/*
 * Binds the back camera through CameraX to an optional preview surface and a YUV image analyzer
 * that share one 16:9 view port, and hands cropped RGB frames to a FrameHandler. attachPreview and
 * start both fetch the camera provider once and bind on the main thread; detachPreview and stop
 * release the camera only when the other consumer is also gone. Each analysis frame runs on one
 * background thread through a per-request FrameRateGate, which a thermal throttle can slow. Frames
 * that pass are converted from YUV to RGB over the requested region and passed to the handler,
 * whose outcome feeds back into the gate. Zoom state and default-display rotation are observed and
 * published as state flows, and a rotation change rebinds a bound camera.
 */
package dev.telsalio.android.camera

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.util.Size
import android.view.Display
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.core.ZoomState
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import dev.telsalio.core.FrameRateGate
import dev.telsalio.core.PerfCounter
import dev.telsalio.core.PerfStage
import dev.telsalio.core.PerfWindow
import dev.telsalio.core.PixelRect
import dev.telsalio.core.ThermalThrottle
import dev.telsalio.core.YuvFrame
import dev.telsalio.core.YuvRegionConverter
import dev.telsalio.session.CameraFrame
import dev.telsalio.session.FrameHandler
import dev.telsalio.session.FrameOutcome
import dev.telsalio.session.FrameRequest
import dev.telsalio.session.FrameSource
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * [CameraGateway] backed by CameraX.
 * A shared view port defines the crop for both preview and analysis frames.
 * The analysis targets YUV frames of 1920 by 1080.
 */
class CameraXGateway(
    context: Context,
    private val perf: PerfWindow? = null,
    private val thermalStatus: () -> Int? = { null },
    private val perfLog: (String) -> Unit = {},
) : CameraGateway,
    FrameSource {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    // A single thread means frames are analyzed one at a time, so readStartedNanos and each gate
    // are only touched from this thread.
    private val analysisExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "frame-analysis") }
    private val displayManager = appContext.getSystemService(DisplayManager::class.java)
    // Must stay below displayManager, because Kotlin runs property initializers in textual order
    // and readIsLandscape reads it here.
    private val mutableIsLandscape = MutableStateFlow(readIsLandscape())
    override val isLandscape: StateFlow<Boolean> = mutableIsLandscape

    // Volatile because start reads it from the caller's thread while attachPreview writes it on
    // the main thread.
    @Volatile
    private var owner: LifecycleOwner? = null
    // These fields are read and written only inside onMain blocks or provider callbacks on the
    // main executor.
    private var surfaceProvider: Preview.SurfaceProvider? = null
    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var analysis: ImageAnalysis? = null
    private var camera: Camera? = null

    // Written from any thread by start, updateRequest and stop, and read on the analysis thread;
    // replacing the whole object keeps request, handler and gate consistent.
    @Volatile
    private var activeAnalysis: ActiveAnalysis? = null

    override fun attachPreview(
        surfaceProvider: Preview.SurfaceProvider,
        owner: LifecycleOwner,
    ) = onMain {
        this.surfaceProvider = surfaceProvider
        this.owner = owner
        withProvider { bind() }
    }

    override fun detachPreview() = onMain {
        // Clearing the surface provider first stops preview output even when the provider is not
        // yet fetched.
        preview?.setSurfaceProvider(null)
        // Unbind only the preview while analysis still runs;
        // release fully when nothing consumes the camera anymore.
        val cameraProvider = provider
        val activePreview = preview
        if (cameraProvider != null && activePreview != null && cameraProvider.isBound(activePreview)) {
            cameraProvider.unbind(activePreview)
        }
        surfaceProvider = null
        // With no analysis running, nothing uses the camera, so everything is unbound.
        if (activeAnalysis == null) {
            releaseCamera()
        }
    }

    private val mutableZoomRatio = MutableStateFlow(1f)
    override val zoomRatio: StateFlow<Float> = mutableZoomRatio

    @Volatile
    override var zoomRange: ClosedFloatingPointRange<Float> = 1f..1f
        private set

    private val thermalThrottle =
        ThermalThrottle(
            thermalStatus,
            onReadFailed = { failure: RuntimeException ->
                Log.w(TAG, "Thermal status is not readable, throttling is off until it is", failure)
            },
        )

    override fun setZoomRatio(ratio: Float) = onMain {
        // No-op when no camera is bound; with a range of 1..8, a request for 10 is clamped to 8.
        val cameraControl = camera?.cameraControl ?: return@onMain
        cameraControl.setZoomRatio(ratio.coerceIn(zoomRange.start, zoomRange.endInclusive))
    }

    override fun start(
        request: FrameRequest,
        handler: FrameHandler,
    ): Boolean {
        // Refuses until attachPreview has supplied an owner; activeAnalysis is set before the
        // main-thread work, so the first analyzed frame already finds it.
        if (owner == null) return false
        activeAnalysis = ActiveAnalysis(request, handler)
        onMain {
            withProvider {
                bind()
                analysis?.setAnalyzer(analysisExecutor) { frame -> analyze(frame) }
            }
        }
        return true
    }

    override fun updateRequest(request: FrameRequest) {
        val current = activeAnalysis ?: return
        // The handler is kept, but a new ActiveAnalysis also creates a fresh FrameRateGate for the
        // new request.
        activeAnalysis = ActiveAnalysis(request, current.handler)
    }

    override fun stop() {
        // Frames that read activeAnalysis after this return early, even before the analyzer is
        // cleared on the main thread.
        activeAnalysis = null
        onMain {
            analysis?.clearAnalyzer()
            if (surfaceProvider == null) {
                releaseCamera()
            }
        }
    }

    private fun onMain(action: () -> Unit) {
        // Runs inline on the main thread, otherwise posts, so callers on other threads return
        // before the action has run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    private fun withProvider(action: () -> Unit) {
        // The provider is cached after the first fetch; the listener runs on the main executor, so
        // action stays on the main thread.
        if (provider != null) {
            action()
            return
        }
        val future = ProcessCameraProvider.getInstance(appContext)
        future.addListener(
            {
                provider = future.get()
                action()
            },
            ContextCompat.getMainExecutor(appContext),
        )
    }

    // Returns silently without a provider or owner; use cases are built once and reused across
    // rebinds and releases.
    private fun bind() {
        val cameraProvider = provider ?: return
        val lifecycleOwner = owner ?: return
        val usePreview =
            preview ?: buildPreview().also {
                preview = it
            }
        val useAnalysis =
            analysis ?: buildAnalysis().also {
                analysis = it
            }
        usePreview.setSurfaceProvider(surfaceProvider)
        val group =
            UseCaseGroup.Builder()
                .setViewPort(buildViewPort())
                .addUseCase(useAnalysis)
                .also { builder -> surfaceProvider?.let { builder.addUseCase(usePreview) } }
                .build()
        val boundCamera =
            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                group,
            )
        camera = boundCamera
        // Dropping the previous camera's zoom LiveData keeps exactly one observed source.
        zoomLiveData?.removeObserver(zoomObserver)
        boundCamera.cameraInfo.zoomState.apply {
            observeForever(zoomObserver)
            zoomLiveData = this
        }
    }

    private fun buildViewPort(): ViewPort {
        // Landscape gives a 16:9 view port and portrait gives 9:16; FIT keeps the whole crop
        // inside both outputs.
        val aspect =
            if (readIsLandscape()) {
                Rational(PICTURE_LONG_SIDE, PICTURE_SHORT_SIDE)
            } else {
                Rational(PICTURE_SHORT_SIDE, PICTURE_LONG_SIDE)
            }
        return ViewPort.Builder(aspect, readDisplayRotation())
            .setScaleType(ViewPort.FIT)
            .build()
    }

    private fun readDisplay(): Display? = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)

    private fun readDisplayRotation(): Int = readDisplay()?.rotation ?: Surface.ROTATION_0

    private fun readIsLandscape(): Boolean {
        val display = readDisplay() ?: return false
        val mode = display.mode
        // A phone panel with a 1080x2400 mode is tall; at rotation 90 both flags are true, so it
        // is landscape, while at rotation 0 it is portrait. A wide panel inverts this.
        val displayIsTall = mode.physicalHeight >= mode.physicalWidth
        val rotationIsSide = display.rotation == Surface.ROTATION_90 || display.rotation == Surface.ROTATION_270
        return displayIsTall == rotationIsSide
    }

    // Updates existing use cases, publishes orientation, then rebinds a bound camera so the view
    // port gets the new aspect and rotation.
    private fun applyDisplayRotation() {
        val rotation = readDisplayRotation()
        preview?.targetRotation = rotation
        analysis?.targetRotation = rotation
        mutableIsLandscape.value = readIsLandscape()
        if (camera != null) bind()
    }

    private val displayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit

            override fun onDisplayRemoved(displayId: Int) = Unit

            override fun onDisplayChanged(displayId: Int) {
                // Changes to other displays are ignored.
                if (displayId == Display.DEFAULT_DISPLAY) {
                    onMain(::applyDisplayRotation)
                }
            }
        }

    init {
        // Must stay below displayListener, since it would still be null if this block ran earlier;
        // callbacks come on the main handler.
        displayManager?.registerDisplayListener(displayListener, mainHandler)
    }

    private fun releaseCamera() {
        // Unbinds both use cases but keeps the Preview and ImageAnalysis objects for the next
        // bind.
        provider?.unbindAll()
        zoomLiveData?.removeObserver(zoomObserver)
        zoomLiveData = null
        camera = null
    }

    // Held so the observer can be removed on rebind or release.
    private var zoomLiveData: LiveData<ZoomState>? = null

    private val zoomObserver =
        Observer<ZoomState> { zoomState ->
            mutableZoomRatio.value = zoomState.zoomRatio
            zoomRange = zoomState.minZoomRatio..zoomState.maxZoomRatio
        }

    override fun lockFocusAt(
        centerX: Float,
        centerY: Float,
    ) = onMain {
        val boundCamera = camera ?: return@onMain
        val target = analysis ?: return@onMain
        // A 1 by 1 factory makes centerX and centerY fractions of the analysis output, so 0.5, 0.5
        // is its center.
        val factory = SurfaceOrientedMeteringPointFactory(1f, 1f, target)
        val action =
            FocusMeteringAction
                .Builder(factory.createPoint(centerX, centerY), FocusMeteringAction.FLAG_AF)
                // Never auto-cancelled: focus stays locked until unlockFocus
                .disableAutoCancel()
                .build()
        boundCamera.cameraControl.startFocusAndMetering(action)
    }

    override fun unlockFocus() =
        onMain {
            camera?.cameraControl?.cancelFocusAndMetering()
        }

    private fun buildPreview(): Preview =
        Preview.Builder()
            .setResolutionSelector(resolutionSelector())
            .setTargetRotation(readDisplayRotation())
            .build()

    private fun buildAnalysis(): ImageAnalysis =
        ImageAnalysis.Builder()
            .setResolutionSelector(resolutionSelector())
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .setTargetRotation(readDisplayRotation())
            .build()

    private fun resolutionSelector(): ResolutionSelector =
        ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(ANALYSIS_LONG_SIDE, ANALYSIS_SHORT_SIDE),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                ),
            ).build()

    // Set when a frame passes the gate; closePerfFrame turns it into the Frame stage and clears
    // it.
    private var readStartedNanos: Long? = null

    private fun analyze(image: ImageProxy) {
        try {
            analyzeFrame(image, System.nanoTime())
        } finally {
            closePerfFrame()
        }
    }

    private fun closePerfFrame() {
        val window = perf ?: return
        readStartedNanos?.let {
            // Elapsed nanoseconds divide as Double, so 12_500_000 ns records 12.5 ms.
            window.record(PerfStage.Frame, (System.nanoTime() - it) / NANOS_PER_MILLISECOND)
        }
        readStartedNanos = null
        val summary = window.closeFrame(System.nanoTime() / NANOS_PER_SECOND)
        if (summary != null) perfLog("$summary thermal=${thermalStatus() ?: "-"}")
    }

    private fun analyzeFrame(
        image: ImageProxy,
        now: Long,
    ) = image.use { frame ->
        val active = activeAnalysis ?: return@use
        perf?.count(PerfCounter.Offered)
        // The throttle state is refreshed on each frame before the gate decides.
        active.gate.setThrottled(thermalThrottle.isThrottled(now))
        // Refused frames leave readStartedNanos null, so no Frame stage is recorded for them.
        if (!active.gate.tryAcquire(now)) {
            perf?.count(PerfCounter.GateRefused)
            return@use
        }
        perf?.count(PerfCounter.Read)
        readStartedNanos = now
        val planes = frame.planes
        // This check comes after readStartedNanos is set, so a skipped frame still records a Frame
        // stage.
        if (planes.size < YUV_PLANE_COUNT) {
            Log.w(TAG, "Frame skipped: ${planes.size} planes instead of $YUV_PLANE_COUNT")
            return@use
        }
        val crop = frame.cropRect
        // The U plane's row and pixel strides serve for both chroma planes.
        val yuv =
            YuvFrame(
                width = frame.width,
                height = frame.height,
                yPlane = planes[0].buffer,
                yRowStride = planes[0].rowStride,
                uPlane = planes[1].buffer,
                vPlane = planes[2].buffer,
                chromaRowStride = planes[1].rowStride,
                chromaPixelStride = planes[1].pixelStride,
                cropRect = PixelRect(crop.left, crop.top, crop.width(), crop.height()),
                rotationDegrees = frame.imageInfo.rotationDegrees,
            )
        val box =
            when (val request = active.request) {
                is FrameRequest.WholeFrame -> null
                is FrameRequest.Region -> request.box
            }
        val convertStart = System.nanoTime()
        val rgb = YuvRegionConverter.convert(yuv, box)
        perf?.record(
            PerfStage.Convert,
            (System.nanoTime() - convertStart) / NANOS_PER_MILLISECOND,
        )
        val cameraFrame =
            CameraFrame(
                image = rgb,
                frameWidth = yuv.uprightWidth,
                frameHeight = yuv.uprightHeight,
                rotationDegrees = yuv.rotationDegrees,
                zoomRatio = mutableZoomRatio.value,
                timeSeconds = now / NANOS_PER_SECOND,
            )
        val outcome = active.handler.onFrame(cameraFrame)
        // The gate hears back about changed text and empty regions, so the handler's outcome can
        // change how often later frames pass.
        if (outcome == FrameOutcome.TextChanged) {
            active.gate.reportTextChanged(System.nanoTime())
        }
        active.gate.reportRegionEmpty(outcome == FrameOutcome.NoText)
    }

    /** A request and its handler captured together, so they always match. */
    private class ActiveAnalysis(
        val request: FrameRequest,
        val handler: FrameHandler,
    ) {
        /**
         * Each ActiveAnalysis owns its gate, so replacing the request resets the gate.
         */
        val gate = FrameRateGate()
    }

    private companion object {
        const val TAG = "CameraXGateway"
        const val ANALYSIS_LONG_SIDE = 1920
        const val ANALYSIS_SHORT_SIDE = 1080
        /**
         * The 16:9 ratio for the view port, not a pixel size.
         */
        const val PICTURE_LONG_SIDE = 16
        const val PICTURE_SHORT_SIDE = 9
        const val YUV_PLANE_COUNT = 3
        /**
         * Doubles, so divisions give fractional milliseconds and seconds.
         */
        const val NANOS_PER_MILLISECOND = 1_000_000.0
        const val NANOS_PER_SECOND = 1_000_000_000.0
    }
}
