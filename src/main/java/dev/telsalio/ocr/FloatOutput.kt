package dev.telsalio.ocr

/** A model output materialized as a dense row-major float array. */
class FloatOutput(val shape: LongArray, val values: FloatArray)
