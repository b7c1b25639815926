/*
 * Holds a rectangle as its four edge coordinates in floats.
 */
package dev.telsalio.core

data class ViewRect(val left: Float, val top: Float, val right: Float, val bottom: Float)
