package dev.telsalio.core

/** An axis-aligned region in source-image pixels, for cropping a [PixelImage]. */
data class PixelRect(val left: Int, val top: Int, val width: Int, val height: Int)
