package de.rendavia.mobility.ticket.ui.header

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Turns the sideways tilt of the device into a horizontal image position.
 */
internal class AccelerometerHelper(context: Context) {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    /** Last tilt from -1 (tilted fully left) to 1 (fully right). */
    @Volatile
    private var tilt = 0f

    /** Emits each new tilt while collected; without an accelerometer it emits nothing. */
    fun positionUpdates(): Flow<Float> = callbackFlow {
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                tilt = (-event.values[0] / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f)
                trySend(tilt)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        if (sensor != null) {
            sensorManager?.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        awaitClose { sensorManager?.unregisterListener(listener) }
    }

    /** The x offset of an image of [imageWidth] in a space of [spaceWidth]: centred when level. */
    fun updateSpace(spaceWidth: Float, imageWidth: Float): Float = (spaceWidth - imageWidth) / 2f * (1f + tilt)
}
