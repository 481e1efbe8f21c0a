package de.rendavia.mticket.view.ticket

import android.graphics.Canvas
import android.graphics.Paint

import de.rendavia.mticket.common.GraphicUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.helper.EosViewUtils

class StrokeBorderStrategy(val color: String, val width: Int) : IBorderStrategy {
    private val TAG: String = "BorderStrategy"

    /**
     * Width is turned from dp into px once here. Later changes to display metrics do not reach the
     * paint.
     */
    private val paint = Paint().apply {
        setStrokeWidth(EosViewUtils.dpToPx(width))
        setColor(GraphicUtils.parseColor(this@StrokeBorderStrategy.color))
        setStyle(Paint.Style.STROKE)
    }

    /**
     * Stays null until setDimension is called. Until then drawBorder only logs a warning.
     */
    private var dimensions: Pair<Float, Float>? = null

    override fun setDimension(width: Int, height: Int) {
        dimensions = width.toFloat() to height.toFloat()
    }

    override fun drawBorder(canvas: Canvas) {
        dimensions?.let {
            // A stroke is centred on the rect edge, so the rect is inset by half the stroke width
            // to keep it inside the 0..width and 0..height area.
            val inset = paint.strokeWidth / 2
            canvas.drawRect(inset, inset, it.first - inset, it.second - inset, paint)
        } ?: kotlin.run {
            LogCat.w(TAG, "Set dimensions before calling draw Border. In View class use the method onSizeChanged()")
        }
    }
}
