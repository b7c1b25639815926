package dev.telsalio.ocr

/**
 * The outcome of one CTC greedy decode.
 *
 * [separatorFraction] is the position, as a fraction of the steps, of the first
 * ':' or ';' near the start of the text, or null when none was found.
 */
class CtcResult(val text: String, val confidence: Double, val separatorFraction: Double? = null)
