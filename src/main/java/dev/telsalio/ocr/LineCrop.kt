package dev.telsalio.ocr

import dev.telsalio.core.PixelImage

/** One line image prepared for recognition, with its line height and skew in degrees. */
class LineCrop(val image: PixelImage, val lineHeight: Double, val skewDegrees: Double)
