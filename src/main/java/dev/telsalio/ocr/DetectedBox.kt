package dev.telsalio.ocr

/** One detected text region's four corners. */
class DetectedBox(val corners: List<Point>)
