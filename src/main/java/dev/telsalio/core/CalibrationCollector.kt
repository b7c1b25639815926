/*
 * Gathers the distinct text lines seen across many frames, merging repeated readings of the same
 * line into one entry. Each add call matches a frame's letter-bearing lines against the stored
 * entries by text sameness and by center distance, creating an entry when nothing matches. A
 * matched entry counts one more frame and takes the newer reading and thumbnail only when its
 * confidence is higher. The entries list and nextID persist between calls, so ids rise in
 * first-seen order.
 */
package dev.telsalio.core

import kotlin.math.max
import kotlin.math.sqrt

/// Accumulates every line of text the OCR finds, deduplicated by line identity.
/// Any line containing a letter counts as a real line.
class CalibrationCollector(private val config: EngineConfig = EngineConfig.standard) {

    /**
     * Mutable record of one merged line; every field except id is replaced when a more confident
     * reading arrives.
     */
    private class Entry(
        val id: Int,
        var text: String,
        var confidence: Double,
        var box: PixelRect,
        var lineHeight: Double,
        var framesSeen: Int,
        var thumbnail: PixelImage,
    ) {
        val centerX: Double get() = box.left + box.width / 2.0
        val centerY: Double get() = box.top + box.height / 2.0
    }

    private val entries: MutableList<Entry> = mutableListOf()
    private var nextID = 1

    /// Folds one frame's recognized lines into the collection.
    fun add(frame: PixelImage, lines: List<RecognizedLine>) {
        // Ids already claimed this frame, so two lines in one frame never merge into the same
        // entry.
        val updatedThisFrame = mutableSetOf<Int>()
        for (line in lines) {
            // Only lines containing a letter are collected.
            if (line.text.none { it.isLetter() }) continue
            val match = bestMatch(line, matchedThisFrame = updatedThisFrame)
            if (match == null) {
                entries.add(
                    Entry(
                        id = nextID,
                        text = line.text,
                        confidence = line.confidence,
                        box = line.box,
                        lineHeight = line.lineHeight,
                        framesSeen = 1,
                        thumbnail = thumbnailOf(frame, line),
                    ),
                )
                // New entries are claimed too, so a later line in this frame cannot fold into one
                // just created.
                updatedThisFrame.add(nextID)
                nextID += 1
                continue
            }
            updatedThisFrame.add(match.id)
            match.framesSeen += 1
            // Keep the most confident reading seen, not the first.
            if (line.confidence > match.confidence) {
                match.text = line.text
                match.confidence = line.confidence
                match.box = line.box
                match.lineHeight = line.lineHeight
                match.thumbnail = thumbnailOf(frame, line)
            }
        }
    }

    /// The collected lines: cue-looking rows first, then longest-dwell first,
    /// ties by first-seen order.
    fun lines(): List<CollectedLine> = entries
        .map { CollectedLine(it.id, it.text, it.confidence, it.box, it.lineHeight, it.framesSeen, it.thumbnail) }
        .sortedWith(
            compareByDescending<CollectedLine> { it.looksLikeCue }
                .thenByDescending { it.framesSeen }
                .thenBy { it.id },
        )

    val distinctLineCount: Int get() = entries.size

    private fun bestMatch(line: RecognizedLine, matchedThisFrame: Set<Int>): Entry? {
        var best: Entry? = null
        var bestSimilarity = 0.0
        for (entry in entries) {
            // Skipping claimed entries means an identical duplicate within a frame becomes its own
            // entry.
            if (entry.id in matchedThisFrame) continue
            if (!TextSimilarity.isSameLine(line.text, entry.text, config)) continue
            val dx = line.centerX - entry.centerX
            val dy = line.centerY - entry.centerY
            // The radius scales with the entry's stored line height: 1.5 line heights at 20 px
            // gives 30 px.
            if (sqrt(dx * dx + dy * dy) > config.collectorCenterDistanceLineHeights * entry.lineHeight) continue
            val similarity = TextSimilarity.similarity(line.text, entry.text)
            // Strict comparison keeps the earliest-listed entry when similarities tie.
            if (best == null || similarity > bestSimilarity) {
                best = entry
                bestSimilarity = similarity
            }
        }
        return best
    }

    private fun thumbnailOf(frame: PixelImage, line: RecognizedLine): PixelImage {
        // The margin is truncated toward zero, so small line heights can give no margin.
        val margin = (config.thumbnailMarginLineHeights * line.lineHeight).toInt()
        val grown = PixelRect(
            line.box.left - margin,
            line.box.top - margin,
            line.box.width + 2 * margin,
            line.box.height + 2 * margin,
        )
        val cropped = frame.crop(grown)
        // Empty crops return early, which also avoids dividing by a zero width below.
        if (cropped.width <= config.thumbnailMaximumWidth || cropped.width == 0 || cropped.height == 0) {
            return cropped
        }
        // Keeps aspect ratio: a 400x50 crop with maximum width 200 becomes 200x25, and the height
        // never drops below 1.
        val height = max(1, (cropped.height.toDouble() * config.thumbnailMaximumWidth / cropped.width).toInt())
        return cropped.resized(config.thumbnailMaximumWidth, height)
    }
}
