package dev.telsalio.ocr

/** Four corners of a rotated text line. */
class RotatedRect(val corners: List<Point>)
