package eos.uptrade.ui_components.drawable

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.SystemClock

import androidx.core.content.ContextCompat

import eos.uptrade.ui_components.R

import kotlin.math.PI
import kotlin.math.sin

/**
 * A drawable that renders an animated wave out of several stacked drawable layers
 * (`eos_ui_wave_0..2`), each of which scrolls horizontally at its own speed
 * and horizontal jitter.
 *
 * Alpha, tint and color filter are delegated to every layer.
 *
 * The intrinsic size is the largest layer bound; the layers are repeated
 * horizontally to fill [bounds] when drawn.
 */
class WaveDrawable(context: Context) : Drawable() {

    private val density: Float = context.resources.displayMetrics.density

    private var waveLayers: List<Drawable> = layerResIds.map { ContextCompat.getDrawable(context, it)!! }

    private val invalidateRunnable = Runnable { invalidateSelf() }

    override fun draw(canvas: Canvas) {
        // Position comes from elapsedRealtime; the redraw below uses uptimeMillis, the clock
        // scheduleSelf expects.
        val time = SystemClock.elapsedRealtime()
        val frameWidth = bounds.width()
        waveLayers.forEachIndexed { index, layer ->
            val layerBounds = layer.bounds
            val velocity = layerVelocities[index]
            val layerWidth = layerBounds.width()

            // Seconds to milliseconds, e.g. 47 gives 47000.
            val jitterPeriod = layerJitterPeriod[index] * 1000L
            val popPhase = (time % jitterPeriod) / jitterPeriod.toFloat() * 2.0 * PI
            // Peaks at jitter × period / 2π, e.g. layer 0: 10 × 47 / 6.28 ≈ 75, in the same units
            // as xMove.
            val popAmount = ((sin(popPhase) / 2.0) / Math.PI).toFloat() * layerJitter[index] * layerJitterPeriod[index]

            // Milliseconds to scroll one layer width. Width 1000 px, velocity 2, density 2 gives
            // 1000 × 1000 / 2 = 500000. Negative velocities give a negative period.
            val period = layerWidth * 1000f / (velocity * velocityRefDipsPerSecond * density)
            val xMove = (time % period.toLong()) / 1000f * velocity

            // Float % keeps the dividend's sign, so movement lies in (-layerWidth, layerWidth).
            val movement = (xMove + popAmount) * velocityRefDipsPerSecond * density % layerWidth
            // Start at or left of 0 so the first tile covers the left edge.
            var x = if (movement > 0f) movement - layerWidth else movement

            while (x < frameWidth) {
                // Per-tile restore stops translations adding up across tiles and layers.
                val saved = canvas.save()
                try {
                    canvas.translate(x, 0f)
                    layer.draw(canvas)
                } finally {
                    canvas.restoreToCount(saved)
                }
                x += layerWidth
            }
        }
        // Keep the animation alive by re-posting the redraw.
        unscheduleSelf(invalidateRunnable)
        // The pending redraw is removed first, so at most one is queued.
        scheduleSelf(invalidateRunnable, SystemClock.uptimeMillis() + UPDATE_INTERVAL_MILLIS)
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        waveLayers.forEach {
            // Integer division truncates. Height 250 over intrinsic 100 gives scale 2. A shorter
            // bound keeps scale 1, so the layer never gets width 0.
            val layerScale = ((bottom - top) / it.intrinsicHeight).coerceAtLeast(1)
            it.setBounds(0, 0, it.intrinsicWidth * layerScale, it.intrinsicHeight * layerScale)
        }
    }

    override fun setAlpha(alpha: Int) = applyOnLayers { setAlpha(alpha) }

    override fun setTintList(tint: ColorStateList?) = applyOnLayers { setTintList(tint) }

    override fun setTintMode(tintMode: PorterDuff.Mode?) = applyOnLayers { setTintMode(tintMode) }

    override fun setTintBlendMode(blendMode: BlendMode?) = applyOnLayers { setTintBlendMode(blendMode) }

    override fun setColorFilter(colorFilter: ColorFilter?) = applyOnLayers { setColorFilter(colorFilter) }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Layer bounds are empty until setBounds runs, so this is 0 before then.
     */
    override fun getIntrinsicWidth(): Int = waveLayers.maxOf { it.bounds.width() }

    override fun getIntrinsicHeight(): Int = waveLayers.maxOf { it.bounds.height() }

    private fun applyOnLayers(action: Drawable.() -> Unit) {
        waveLayers.forEach { it.apply(action) }
    }

    companion object {
        // Interval between animation redraws.
        private const val UPDATE_INTERVAL_MILLIS = 100L

        /**
         * Each index also selects velocity, jitter and period; all four lists must match in
         * length.
         */
        private val layerResIds = listOf(R.drawable.eos_ui_wave_0, R.drawable.eos_ui_wave_1, R.drawable.eos_ui_wave_2)

        // Horizontal scroll velocity per layer.
        private val layerVelocities = listOf(2.0f, -5.0f, 7.0f)

        // Horizontal jitter offset amplitude per layer.
        private val layerJitter = listOf(10.0f, 7.0f, 7.0f)

        // Jitter movement period per layer (seconds).
        private val layerJitterPeriod = listOf(47L, 37L, 29L)

        // Reference horizontal speed (dips/s) for the offset scale.
        private const val velocityRefDipsPerSecond = 0.5f
    }
}
