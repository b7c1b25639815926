package dev.telsalio.core

/**
 * Produces recognized text lines from an image.
 */
interface TextRecognizer {
    fun recognize(image: PixelImage, scope: RecognitionScope): List<RecognizedLine>
    /**
     * The default ignores lineHeightPixels and runs with the Region scope.
     */
    fun recognizeRegion(image: PixelImage, lineHeightPixels: Double): List<RecognizedLine> =
        recognize(image, RecognitionScope.Region)
}
