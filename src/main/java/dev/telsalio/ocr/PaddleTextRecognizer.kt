/*
 * Finds text lines in a BGR pixel image with an ONNX detector session, straightens each box
 * through LineCropper, reads it with a second recognizer session and returns the text with its
 * bounds, geometry, brightness and colors. Instances come only from create, and close releases
 * both sessions. Between calls the object keeps the last frame size and a LineReuse cache, which
 * is cleared on empty images, full-frame reads, size changes or any thrown failure.
 */
package dev.telsalio.ocr

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession

import dev.telsalio.core.EngineConfig
import dev.telsalio.core.PerfStage
import dev.telsalio.core.PerfWindow
import dev.telsalio.core.PixelImage
import dev.telsalio.core.PixelRect
import dev.telsalio.core.RecognitionScope
import dev.telsalio.core.RecognizedLine
import dev.telsalio.core.TextColorMeter
import dev.telsalio.core.TextRecognizer

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Detection plus recognition across a capture. One instance reads any number of frames, one
 * frame at a time; overlapping calls serialize on the monitor.
 */
class PaddleTextRecognizer private constructor(
    private val sessions: List<OrtSession>,
    private val detector: TextDetector,
    private val lineRecognizer: TextLineRecognizer,
    private val perf: PerfWindow?,
    private val lineReuse: LineReuse,
) : TextRecognizer, AutoCloseable {

    /**
     * Size of the last non-empty frame, compared on the next read to decide whether cached line
     * readings still match the image.
     */
    private var lastWidth = 0
    private var lastHeight = 0

    @Synchronized
    override fun recognize(image: PixelImage, scope: RecognitionScope): List<RecognizedLine> =
        read(image, scope, lineHeightPixels = null)

    @Synchronized
    override fun recognizeRegion(image: PixelImage, lineHeightPixels: Double): List<RecognizedLine> =
        read(image, RecognitionScope.Region, lineHeightPixels)

    private fun read(image: PixelImage, scope: RecognitionScope, lineHeightPixels: Double?): List<RecognizedLine> {
        // An empty image yields no lines and also clears the cache, so the next frame starts
        // without earlier readings.
        if (image.width == 0 || image.height == 0) {
            lineReuse.reset()
            return emptyList()
        }
        // A full-frame read or any change in dimensions clears the cache before detection; going
        // from 1920x1080 to 1280x720, for example, drops every earlier reading.
        if (scope == RecognitionScope.FullFrame || image.width != lastWidth || image.height != lastHeight) {
            lineReuse.reset()
        }
        lastWidth = image.width
        lastHeight = image.height
        // Outside full-frame reads, lines whose crop is unchanged may reuse their previous reading.
        val reuse = scope != RecognitionScope.FullFrame
        val result = mutableListOf<RecognizedLine>()
        try {
            val detectStart = System.nanoTime()
            val boxes = detector.detect(image, scope, lineHeightPixels)
            perf?.record(PerfStage.Detect, millisecondsSince(detectStart))
            readLines(image, boxes, reuse, result)
        } catch (failure: Throwable) {
            lineReuse.reset()
            throw failure
        }
        lineReuse.endFrame()
        return result
    }

    private fun readLines(
        image: PixelImage,
        boxes: List<DetectedBox>,
        reuseLines: Boolean,
        lines: MutableList<RecognizedLine>,
    ) {
        for (box in boxes) {
            val recognizeStart = System.nanoTime()
            // Boxes that LineCropper cannot crop are dropped, and no timing is recorded for them.
            val cropped = LineCropper.crop(image, box.corners) ?: continue
            val reading = if (reuseLines) {
                // With reuse on, the crop and its axis-aligned bounds go to LineReuse, along with
                // lineRecognizer::recognize as the function that produces a reading.
                lineReuse.read(cropped.image, boundsOf(box.corners), lineRecognizer::recognize)
            } else {
                lineRecognizer.recognize(cropped.image)
            }
            perf?.record(PerfStage.RecognizeLine, millisecondsSince(recognizeStart))
            // Blank readings are still timed but add no RecognizedLine.
            if (reading.text.isBlank()) continue
            val colors = TextColorMeter.measure(cropped.image, reading.separatorFraction)
            lines += RecognizedLine(
                text = reading.text,
                confidence = reading.confidence,
                box = boundsOf(box.corners),
                lineHeight = cropped.lineHeight,
                skewDegrees = cropped.skewDegrees,
                luminance = textBrightness(cropped.image),
                labelColor = colors.label,
                textColor = colors.text,
            )
        }
    }

    /**
     * Shares the monitor with both read entry points, so the sessions are not closed while a frame
     * is being read.
     */
    @Synchronized
    override fun close() {
        sessions.forEach { it.close() }
    }

    /**
     * Dividing by the Double constant gives fractional milliseconds; 2,500,000 ns becomes 2.5.
     */
    private fun millisecondsSince(startNanos: Long) = (System.nanoTime() - startNanos) / NANOS_PER_MILLISECOND

    /**
     * Floors the minimum and ceils the maximum so the rectangle covers every corner: x from 10.2
     * to 40.7 and y from 5.5 to 20.1 give left 10, top 5, width 31 and height 16.
     */
    private fun boundsOf(corners: List<Point>): PixelRect {
        val left = floor(corners.minOf { it.x }).toInt()
        val top = floor(corners.minOf { it.y }).toInt()
        val right = ceil(corners.maxOf { it.x }).toInt()
        val bottom = ceil(corners.maxOf { it.y }).toInt()
        return PixelRect(left, top, right - left, bottom - top)
    }

    /** Mean luma of the brightest fifth of the line, normalized to 0..1. */
    private fun textBrightness(image: PixelImage): Double {
        // Builds a 256-bin histogram of BT.601 luma from the BGR bytes, then sums downward from
        // level 255 until a fifth of the pixels are taken.
        val luma = IntArray(256)
        val total = image.width * image.height
        if (total == 0) return 0.0
        for (i in 0 until total) {
            val b = image.bgr[i * 3].toInt() and 0xFF
            val g = image.bgr[i * 3 + 1].toInt() and 0xFF
            val r = image.bgr[i * 3 + 2].toInt() and 0xFF
            luma[(0.114 * b + 0.587 * g + 0.299 * r).toInt().coerceIn(0, 255)]++
        }
        val brightCount = total / BRIGHT_FRACTION_DIVISOR
        // For a 100x10 line brightCount is 200; with 150 pixels at 255 and 300 at 200 the sum is
        // 150*255 + 50*200 = 48250, and 48250 / 200 / 255 is about 0.946. A line of fewer than
        // five pixels has brightCount 0, so the result is the single brightest pixel.
        var remaining = maxOf(1, brightCount)
        var sum = 0.0
        var level = 255
        while (remaining > 0 && level >= 0) {
            val n = minOf(remaining, luma[level])
            sum += n.toDouble() * level
            remaining -= n
            level--
        }
        return sum / maxOf(1, brightCount) / 255.0
    }

    companion object {
        private const val THREAD_COUNT = 2
        private const val BRIGHT_FRACTION_DIVISOR = 5
        private const val NANOS_PER_MILLISECOND = 1e6

        /** Loads the detector and recognizer and sizes the intra-op pool for recognition work. */
        fun create(
            models: ModelFiles,
            environment: OrtEnvironment = OrtEnvironment.getEnvironment(),
            perf: PerfWindow? = null,
            config: EngineConfig = EngineConfig.standard,
        ): PaddleTextRecognizer {
            // One options object configures both sessions: two intra-op threads, one inter-op
            // thread, and spinning turned off so idle workers do not busy-wait.
            val options = OrtSession.SessionOptions()
            val sessions = mutableListOf<OrtSession>()
            try {
                options.apply {
                    setIntraOpNumThreads(THREAD_COUNT)
                    setInterOpNumThreads(1)
                    addConfigEntry("session.intra_op.allow_spinning", "0")
                }
                val detectorSession = environment.createSession(models.detector, options).also(sessions::add)
                val recognizerSession = environment.createSession(models.recognizer, options).also(sessions::add)
                return PaddleTextRecognizer(
                    sessions,
                    detector = TextDetector(SingleInputModel(environment, detectorSession)),
                    lineRecognizer = TextLineRecognizer(
                        SingleInputModel(environment, recognizerSession),
                        models.alphabet,
                    ),
                    perf,
                    LineReuse(config, perf),
                )
            } catch (failure: OrtException) {
                // Sessions that were already created are closed before the OrtException is
                // wrapped, so a failure while loading the recognizer does not leave the detector
                // session open.
                sessions.forEach { it.close() }
                throw OcrFailure.InferenceFailed(failure)
            } finally {
                options.close()
            }
        }
    }
}
