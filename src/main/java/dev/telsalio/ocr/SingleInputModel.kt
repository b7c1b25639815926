package dev.telsalio.ocr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Runs a model that takes exactly one input tensor and returns its first output.
 *
 * The value is returned as a flat float array plus the model's own output shape, so callers
 * index by reported dimensions. The input buffer is reused across calls and simply grown
 * when a larger one arrives.
 */
class SingleInputModel(
    private val environment: OrtEnvironment,
    private val session: OrtSession,
) {
    private var inputBuffer: FloatBuffer = allocate(0)
    private var outputValues = FloatArray(0)

    fun run(shape: LongArray, elementCount: Int, fill: (FloatBuffer) -> Unit): FloatOutput {
        // Grows only; a smaller request reuses the larger buffer.
        if (inputBuffer.capacity() < elementCount) {
            inputBuffer = allocate(elementCount)
        }
        inputBuffer.clear()
        // The limit makes the tensor take exactly elementCount floats from a larger buffer; fill
        // must write all of them.
        inputBuffer.limit(elementCount)
        fill(inputBuffer)
        inputBuffer.rewind()

        try {
            return OnnxTensor.createTensor(environment, inputBuffer, shape).use { input ->
                session.run(mapOf(INPUT_NAME to input)).use { results ->
                    val value = results.get(0)
                    if (value !is OnnxTensor) {
                        throw OcrFailure.InferenceFailed(IllegalStateException("Output is not a tensor"))
                    }
                    val values = value.floatBuffer
                    // The returned array is reused by the next call and may be longer than the
                    // output, so read it by shape and before running again.
                    if (outputValues.size < values.remaining()) {
                        outputValues = FloatArray(values.remaining())
                    }
                    values.get(outputValues, 0, values.remaining())
                    return FloatOutput(value.info.shape, outputValues)
                }
            }
        } catch (failure: OrtException) {
            throw OcrFailure.InferenceFailed(failure)
        }
    }

    /**
     * Direct, native-order, and at least one float long even for a zero request.
     */
    private fun allocate(floats: Int): FloatBuffer =
        ByteBuffer.allocateDirect(maxOf(floats, 1) * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer()

    private companion object {
        const val INPUT_NAME = "x"
    }
}
