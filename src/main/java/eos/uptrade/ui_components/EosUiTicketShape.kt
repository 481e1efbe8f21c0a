/*
 * Draws the top edge of a shape with a circular notch centred at the given center shifted by
 * horizontalCenterOffset. getEdgePath draws a straight line up to the notch, a small rounded
 * corner, the notch arc, a mirrored corner, then a line to length. Interpolation grows the corner
 * radius from zero and moves the notch from flat to its full depth.
 */
package eos.uptrade.ui_components

import com.google.android.material.bottomappbar.BottomAppBarTopEdgeTreatment
import com.google.android.material.shape.ShapePath
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sqrt

class EosUiTicketShape(
    private val fabMargin: Float,
    roundedCornerRadius: Float,
    private val cradleVerticalOffset: Float,
    private val horizontalCenterOffset: Float
) : BottomAppBarTopEdgeTreatment(fabMargin, roundedCornerRadius, cradleVerticalOffset) {
    /**
     * getEdgePath reads these fixed 10f values, so the roundedCornerRadius given to the
     * constructor reaches only the superclass.
     */
    private val mfabDiameter = 10f
    private val roundedCornerRadius = 10f

    override fun getEdgePath(
        length: Float,
        center: Float,
        interpolation: Float,
        shapePath: ShapePath
    ) {
        val mfabDiameter = this.mfabDiameter

        if (mfabDiameter == 0f) {
            shapePath.lineTo(length, 0f)
            return
        }

        // Notch radius is fabMargin plus half the diameter, so fabMargin 5 gives 10.
        val ticketCornerSize = (fabMargin * 2 + mfabDiameter) / 2f
        val roundedCornerRadius = roundedCornerRadius * interpolation

        // At interpolation 0 this equals the notch radius, which hits the straight-line case
        // below; at 1 it is cradleVerticalOffset.
        val verticalOffset =
            (1 - interpolation) * ticketCornerSize + interpolation * cradleVerticalOffset
        val horizontalOffset = center + horizontalCenterOffset

        // An offset at or beyond the notch radius leaves no notch to draw.
        if (verticalOffset / ticketCornerSize >= 1f) {
            shapePath.lineTo(length, 0f)
            return
        }

        val arcRadius = ticketCornerSize + roundedCornerRadius

        val verticalFabOffset = verticalOffset

        // The corner circles touch the notch circle, so Pythagoras gives their horizontal distance
        // from its centre: radius 10, corner 10, offset 0 gives sqrt(400 - 100) ≈ 17.32.
        val arcsTangent = (arcRadius * arcRadius).toDouble() - (verticalFabOffset + roundedCornerRadius).pow(2)

        val arcOffset = sqrt(arcsTangent).toFloat()

        val leftCircleX = horizontalOffset - arcOffset
        val rightCircleX = horizontalOffset + arcOffset

        // Using the numbers above, atan(17.32 / 10) gives 60°, so the notch sweep is 2·30 − 180 =
        // −120°.
        val arcAngle = Math.toDegrees(atan(arcOffset.toDouble() / (verticalFabOffset + roundedCornerRadius))).toFloat()

        // Right intersection arc
        val rightArcAngle = ARC_QUARTER - arcAngle
        // Fab Cut-Out arc
        val fabArcAngle = rightArcAngle * 2 - ARC_HALF
        // Left intersection arc
        val leftArcAngle = rightArcAngle

        shapePath.lineTo(leftCircleX, 0f)
        // Left rounded corner
        shapePath.addArc(
            leftCircleX - roundedCornerRadius,
            0f,
            leftCircleX + roundedCornerRadius,
            2 * roundedCornerRadius,
            ANGLE_UP,
            arcAngle
        )

        shapePath.addArc(
            horizontalOffset - ticketCornerSize,
            -ticketCornerSize - verticalFabOffset,
            horizontalOffset + ticketCornerSize,
            ticketCornerSize - verticalFabOffset,
            ANGLE_LEFT - leftArcAngle,
            fabArcAngle
        )
        // Right rounded corner
        shapePath.addArc(
            rightCircleX - roundedCornerRadius,
            0f,
            rightCircleX + roundedCornerRadius,
            2 * roundedCornerRadius,
            ANGLE_UP - arcAngle,
            arcAngle
        )

        // Draw a line to the end
        shapePath.lineTo(length, 0f)
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    private companion object {
        private const val ARC_QUARTER = 90f
        private const val ARC_HALF = 180f
        private const val ANGLE_UP = 270f
        private const val ANGLE_LEFT = 180f

    }
}
