package dev.telsalio.ocr

/** A point in image pixels: x to the right, y downward. */
class Point(val x: Double, val y: Double)
