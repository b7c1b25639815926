/*
 * Traces the borders of foreground regions in a mask. find copies the mask into an integer image
 * with a zero frame, scans it row by row and calls follow wherever an outer or hole border begins.
 * follow walks the 8-neighbour ring and writes positive or negative border numbers into that
 * shared image, so later scan positions don't start the same border again. Output coordinates are
 * shifted back into mask space.
 */
package dev.telsalio.ocr

/**
 * Finds the topological borders of the connected regions in a boolean mask
 * by border following.
 */
internal object ContourFinder {
    /**
     * Direction index 0 is east, and each step turns 45 degrees clockwise on screen because rows
     * grow downward; index 4 is west.
     */
    private val rowSteps = intArrayOf(0, 1, 1, 1, 0, -1, -1, -1)
    private val columnSteps = intArrayOf(1, 1, 0, -1, -1, -1, 0, 1)

    /**
     * Returns borders in the order a row-major scan meets them, stopping once
     * [limit] borders have been found.
     */
    fun find(mask: BooleanArray, width: Int, height: Int, limit: Int = Int.MAX_VALUE): List<Contour> {
        // The mask is copied into an image with a one-pixel zero frame.
        val stride = width + 2
        val image = IntArray((height + 2) * stride)
        for (row in 0 until height) {
            for (column in 0 until width) {
                if (mask[row * width + column]) image[(row + 1) * stride + column + 1] = 1
            }
        }
        val contours = ArrayList<Contour>()
        // Border numbers start above the foreground value so that a visited edge
        // and an unvisited interior are never confused.
        var borderNumber = 1
        for (row in 1..height) {
            for (column in 1..width) {
                // A limit of 0 returns an empty list.
                if (contours.size >= limit) return contours
                val index = row * stride + column
                val current = image[index]
                if (current == 0) continue
                when {
                    // An unvisited pixel with background on its left starts an outer border,
                    // searched from the west neighbour.
                    current == 1 && image[index - 1] == 0 -> {
                        borderNumber++
                        contours.add(follow(image, stride, row, column, startDirection = 4, borderNumber))
                    }
                    // A pixel not marked negative with background on its right starts a hole
                    // border, searched from the east; negative marks come from right-edge visits
                    // in follow.
                    current >= 1 && image[index + 1] == 0 -> {
                        borderNumber++
                        contours.add(follow(image, stride, row, column, startDirection = 0, borderNumber))
                    }
                }
            }
        }
        return contours
    }

    private fun follow(
        image: IntArray,
        stride: Int,
        startRow: Int,
        startColumn: Int,
        startDirection: Int,
        borderNumber: Int,
    ): Contour {
        val coordinates = ArrayList<Int>()
        coordinates.add(startColumn - 1)
        coordinates.add(startRow - 1)
        // Without a foreground neighbour the border is the isolated pixel itself.
        val firstStep = (0 until 8)
            .map { (startDirection + it) % 8 }
            .firstOrNull { image[(startRow + rowSteps[it]) * stride + startColumn + columnSteps[it]] != 0 }
        if (firstStep == null) {
            image[startRow * stride + startColumn] = -borderNumber
            return Contour(coordinates.toIntArray())
        }
        val firstRow = startRow + rowSteps[firstStep]
        val firstColumn = startColumn + columnSteps[firstStep]
        var currentRow = startRow
        var currentColumn = startColumn
        var nextRow = firstRow
        var nextColumn = firstColumn
        // This caps the walk at four steps per image cell; going past it throws
        // IllegalStateException.
        val guard = image.size * 4
        var step = 0
        while (true) {
            if (step++ >= guard) error("Border following did not close")
            // This is the direction from the current pixel back to the previous one.
            val direction = directionOf(currentRow, currentColumn, nextRow, nextColumn)
            var rightEdgeVisited = false
            var advancedRow = currentRow
            var advancedColumn = currentColumn
            // Search counter-clockwise from the previous pixel for the next
            // foreground neighbour.
            for (offset in 1..8) {
                // Adding 8 before the second modulo keeps the index in 0..7: direction 0 with
                // offset 1 gives 7.
                val candidate = ((direction - offset) % 8 + 8) % 8
                val row = currentRow + rowSteps[candidate]
                val column = currentColumn + columnSteps[candidate]
                if (image[row * stride + column] == 0) {
                    // An empty east neighbour means this pixel lies on a right edge, so it gets a
                    // negative mark.
                    if (candidate == 0) rightEdgeVisited = true
                    continue
                }
                advancedRow = row
                advancedColumn = column
                break
            }
            val position = currentRow * stride + currentColumn
            when {
                rightEdgeVisited -> image[position] = -borderNumber
                // Pixels that are already numbered keep their value.
                image[position] == 1 -> image[position] = borderNumber
            }
            // The walk closes when it moves from the first neighbour found back to the start. For
            // a two-pixel region the contour is the start, then that neighbour.
            if (advancedRow == startRow && advancedColumn == startColumn &&
                currentRow == firstRow && currentColumn == firstColumn
            ) {
                return Contour(coordinates.toIntArray())
            }
            // Subtracting one undoes the frame offset.
            coordinates.add(advancedColumn - 1)
            coordinates.add(advancedRow - 1)
            nextRow = currentRow
            nextColumn = currentColumn
            currentRow = advancedRow
            currentColumn = advancedColumn
        }
    }

    private fun directionOf(fromRow: Int, fromColumn: Int, toRow: Int, toColumn: Int): Int {
        for (direction in 0 until 8) {
            if (fromRow + rowSteps[direction] == toRow && fromColumn + columnSteps[direction] == toColumn) {
                return direction
            }
        }
        return 0
    }
}
