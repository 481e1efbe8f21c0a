package de.rendavia.mticket.view.ticket

import android.graphics.Canvas

/**
 * Draws a border around a view of the ticket header: the view hands on its size when it changes
 * and lets the strategy draw onto its canvas.
 */
interface IBorderStrategy {
    fun setDimension(width: Int, height: Int)

    fun drawBorder(canvas: Canvas)
}
