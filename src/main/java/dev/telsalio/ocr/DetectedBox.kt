package dev.telsalio.ocr

/** One detected text region's four corners. */
internal class DetectedBox(val corners: List<Point>)
