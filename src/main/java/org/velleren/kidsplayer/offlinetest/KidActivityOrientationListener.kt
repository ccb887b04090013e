/*
 * Handles only the first accelerometer reading and then stops. It works out which device edge
 * points up, compares that with the expected top label, and logs one line prefixed by head.
 */
package org.velleren.kidsplayer.offlinetest

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

/** Takes ONE accelerometer reading, then stops: logs which edge points up and whether it matches [top]. */
class KidActivityOrientationListener(
    private val sm: SensorManager,
    private val top: String,
    private val head: String,
) : SensorEventListener {
    /**
     * Set before unregistering, so any event that still arrives returns at once.
     */
    var done = false
    override fun onSensorChanged(e: SensorEvent) {
        if (done) return; done = true
        sm.unregisterListener(this)
        val x = e.values[0]; val y = e.values[1]; val z = e.values[2]
        // Gravity is about 9.8 on the upright axis, so 6 means that edge is mostly up, and x is
        // tested before y; e.g. x=0.5, y=9.6 gives "+y (portrait top edge)".
        val edge = when {
            x > 6f -> "+x (portrait right edge)"
            x < -6f -> "-x (portrait left edge)"
            y > 6f -> "+y (portrait top edge)"
            y < -6f -> "-y (portrait bottom edge)"
            else -> "none (lying flat)"
        }
        val up = when {
            edge.startsWith("none") -> "hold it upright to check"
            // top must equal one of the edge strings above exactly, or this never matches.
            edge == top -> "MATCH: the picture is upright"
            else -> "MISMATCH: the picture is not upright"
        }
        Log.i("PixOrient", "$head, edge up=$edge (x=%.1f y=%.1f z=%.1f), $up".format(x, y, z))
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
