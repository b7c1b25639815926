/*
 * Measures integer contours and fits rotated rectangles around them. In unclippedMinAreaRect,
 * contour points pass through convexHull. Then growHull swaps each hull vertex for a ring of
 * rounded points at the given distance. That ring set is hulled again before minAreaRect tries
 * every hull edge as a rectangle side. Nothing is stored between calls.
 */
package dev.telsalio.ocr

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin

object BoxGeometry {
    private const val ARC_TOLERANCE = 0.25
    private const val MAXIMUM_ARC_POINTS = 90

    fun polygonArea(contour: Contour): Double {
        // The shoelace sum is kept in Long so products of Int coordinates can't overflow. For
        // (0,0),(2,0),(2,2),(0,2) the terms are 0, 4, 4 and 0, giving 8 and an area of 4; an empty
        // contour gives 0.
        var twiceArea = 0L
        val points = contour.pointCount
        var point = 0
        while (point < points) {
            val next = (point + 1) % points
            twiceArea += contour.x(point).toLong() * contour.y(next) -
                contour.x(next).toLong() * contour.y(point)
            point++
        }
        return abs(twiceArea) / 2.0
    }

    fun perimeter(contour: Contour): Double {
        var length = 0.0
        val points = contour.pointCount
        var point = 0
        while (point < points) {
            val next = (point + 1) % points
            length += hypot(
                (contour.x(next) - contour.x(point)).toDouble(),
                (contour.y(next) - contour.y(point)).toDouble(),
            )
            point++
        }
        return length
    }

    fun convexHull(points: List<Point>): List<Point> {
        // This is a monotone chain: with fewer than three points the sorted copy is returned as
        // is, duplicates included.
        val sorted = points.sortedWith(compareBy<Point> { it.x }.thenBy { it.y })
        if (sorted.size < 3) return sorted
        val hull = ArrayList<Point>()
        for (point in sorted) {
            // A non-positive turn pops the middle point, which drops collinear and repeated
            // points; collinear A, B, C end as just [A, C], so the hull has two vertices.
            while (hull.size >= 2 && cross(hull[hull.size - 2], hull[hull.size - 1], point) <= 0.0) {
                hull.removeAt(hull.size - 1)
            }
            hull.add(point)
        }
        // Upper-chain pops stop at this size so the finished lower chain is never undone.
        val lowerBound = hull.size + 1
        for (index in sorted.size - 2 downTo 0) {
            val point = sorted[index]
            while (hull.size >= lowerBound && cross(hull[hull.size - 2], hull[hull.size - 1], point) <= 0.0) {
                hull.removeAt(hull.size - 1)
            }
            hull.add(point)
        }
        // The upper chain ends on the first sorted point, which already opens the list.
        hull.removeAt(hull.size - 1)
        return hull
    }

    fun unclippedMinAreaRect(contour: Contour, distance: Double): RotatedRect? {
        val polygon = ArrayList<Point>(contour.pointCount)
        for (index in 0 until contour.pointCount) {
            polygon.add(Point(contour.x(index).toDouble(), contour.y(index).toDouble()))
        }
        val verticesWithoutDuplicates = convexHull(polygon)
        if (verticesWithoutDuplicates.size < 3) return null
        val grown = growHull(verticesWithoutDuplicates, distance)
        // The grown set holds many interior points, so it is hulled again before minAreaRect,
        // which expects a convex polygon.
        return minAreaRect(convexHull(grown))
    }

    private fun growHull(hull: List<Point>, distance: Double): List<Point> {
        // At distance 1 or more the chord error is 0.25 pixel: at distance 10, acos(0.975) is
        // about 0.224, and 2π over it gives 28 points. For a distance between 0 and 1 the ratio
        // stays 0.25, giving 8. Distance 0 makes the ratio NaN, which converts to 0 and is raised
        // to 8.
        val chordError = ARC_TOLERANCE.coerceAtMost(ARC_TOLERANCE * distance)
        val arcPoints = (PI * 2.0 / acos(1.0 - chordError / distance))
            .toInt()
            .coerceIn(8, MAXIMUM_ARC_POINTS)
        val result = ArrayList<Point>(hull.size * arcPoints)
        for (point in hull) {
            for (arc in 0 until arcPoints) {
                val angle = PI * 2.0 * arc / arcPoints
                result.add(
                    Point(
                        (point.x + cos(angle) * distance).roundToLong().toDouble(),
                        (point.y + sin(angle) * distance).roundToLong().toDouble(),
                    ),
                )
            }
        }
        return result
    }

    fun minAreaRect(hull: List<Point>): RotatedRect? {
        if (hull.size < 3) return null
        var bestArea = Double.MAX_VALUE
        var bestCorners: List<Point>? = null
        for (index in hull.indices) {
            val start = hull[index]
            val end = hull[(index + 1) % hull.size]
            val edgeLength = hypot(end.x - start.x, end.y - start.y)
            if (edgeLength == 0.0) continue
            val ux = (end.x - start.x) / edgeLength
            val uy = (end.y - start.y) / edgeLength
            var minU = Double.MAX_VALUE
            var maxU = -Double.MAX_VALUE
            var minV = Double.MAX_VALUE
            var maxV = -Double.MAX_VALUE
            for (point in hull) {
                // These are each point's coordinates in the edge's frame: along the unit direction
                // and along its left normal (-uy, ux).
                val alongEdge = (point.x - start.x) * ux + (point.y - start.y) * uy
                val acrossEdge = -(point.x - start.x) * uy + (point.y - start.y) * ux
                minU = min(minU, alongEdge)
                maxU = max(maxU, alongEdge)
                minV = min(minV, acrossEdge)
                maxV = max(maxV, acrossEdge)
            }
            val area = (maxU - minU) * (maxV - minV)
            // Ties keep the earlier edge; if every edge has zero length the result stays null.
            if (area < bestArea) {
                bestArea = area
                bestCorners = listOf(
                    cornerAt(start, ux, uy, minU, minV),
                    cornerAt(start, ux, uy, maxU, minV),
                    cornerAt(start, ux, uy, maxU, maxV),
                    cornerAt(start, ux, uy, minU, maxV),
                )
            }
        }
        return bestCorners?.let { RotatedRect(it) }
    }

    private fun cornerAt(
        start: Point,
        ux: Double,
        uy: Double,
        along: Double,
        across: Double,
    ): Point = Point(
        start.x + along * ux - across * uy,
        start.y + along * uy + across * ux,
    )

    /**
     * Sides 0-1 and 1-2 are adjacent only because minAreaRect lists the corners consecutively.
     */
    fun shortSide(rect: RotatedRect): Double = min(
        distance(rect.corners[0], rect.corners[1]),
        distance(rect.corners[1], rect.corners[2]),
    )

    fun distance(first: Point, second: Point): Double = hypot(second.x - first.x, second.y - first.y)

    private fun cross(origin: Point, first: Point, second: Point): Double =
        (first.x - origin.x) * (second.y - origin.y) - (first.y - origin.y) * (second.x - origin.x)

    /**
     * Orders the four rectangle corners as top-left, top-right, bottom-right,
     * and bottom-left by selecting on the coordinate sum and difference.
     */
    fun orderCorners(corners: List<Point>): List<Point> {
        var topLeft = corners[0]
        var bottomRight = corners[0]
        var topRight = corners[0]
        var bottomLeft = corners[0]
        // For (0,0),(4,0),(4,2),(0,2), the sums 0, 4, 6, 2 pick (0,0) and (4,2), and the y - x
        // values 0, -4, -2, 2 pick (4,0) and (0,2); ties keep the earlier corner.
        for (corner in corners) {
            if (corner.x + corner.y < topLeft.x + topLeft.y) topLeft = corner
            if (corner.x + corner.y > bottomRight.x + bottomRight.y) bottomRight = corner
            if (corner.y - corner.x < topRight.y - topRight.x) topRight = corner
            if (corner.y - corner.x > bottomLeft.y - bottomLeft.x) bottomLeft = corner
        }
        return listOf(topLeft, topRight, bottomRight, bottomLeft)
    }
}
