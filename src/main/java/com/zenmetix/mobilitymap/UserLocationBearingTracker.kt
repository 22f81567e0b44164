/*
 * Turns location fixes and rotation-vector sensor readings into one smoothed bearing in degrees
 * within [0, 360) and pushes it to onBearingChanged. updateFromLocation picks the GPS course at
 * 0.6 m/s or more, else the course from the previous fix after 4 m of movement, else the last
 * compass azimuth. onSensorChanged publishes the compass only while the last fix lacks a moving
 * GPS course. Both paths share smoothedBearing through publishBearing, which also throttles
 * callbacks. start registers the sensor listener and stop unregisters it, while updateGeoLocation
 * enables the declination correction.
 */
package com.zenmetix.mobilitymap

import android.app.Activity
import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.SystemClock
import android.view.Surface
import android.view.WindowManager
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Produces a stable bearing.
 * Prefers GPS course when available; falls back to a damped compass when location bearing is missing.
 */
class UserLocationBearingTracker(
    context: Context,
    private val onBearingChanged: (Float) -> Unit,
) : SensorEventListener {

    private val appContext = context.applicationContext
    /**
     * Only an Activity context can supply the display rotation; it is held weakly, and without it
     * rotation counts as ROTATION_0.
     */
    private val activityRef = (context as? Activity)?.let { WeakReference(it) }

    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Guards start and stop, so repeated calls neither register twice nor unregister twice.
     */
    private var listening = false

    /**
     * Reusable buffers, so sensor events do not allocate.
     */
    private val rotationMatrix = FloatArray(9)
    private val remappedMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    private val rotationVectorBuffer = FloatArray(4)

    /**
     * Set by onAccuracyChanged; sensor events are dropped while it equals
     * SENSOR_STATUS_UNRELIABLE.
     */
    private var sensorAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH
    /**
     * NaN means no position is known yet, and applyDeclination then returns the magnetic bearing
     * unchanged.
     */
    private var geoLatitude = Double.NaN
    private var geoLongitude = Double.NaN
    private var geoAltitude = 0.0
    /**
     * Stays null until the first publish, so the first target is taken without smoothing.
     */
    private var smoothedBearing: Float? = null
    private var compassAzimuth: Float? = null
    private var lastLocation: Location? = null
    private var lastPublishedBearing: Float? = null
    private var lastPublishTimeMs = 0L

    fun start() {
        if (listening) return
        // If neither rotation sensor exists, start returns without listening, and compassAzimuth
        // stays null.
        val sensor =
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                ?: sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
                ?: return
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        listening = true
    }

    fun stop() {
        if (!listening) return
        sensorManager.unregisterListener(this)
        listening = false
    }

    fun updateGeoLocation(latitude: Double, longitude: Double, altitude: Double = 0.0) {
        geoLatitude = latitude
        geoLongitude = longitude
        geoAltitude = altitude
    }

    fun updateFromLocation(location: Location): Float {
        updateGeoLocation(location.latitude, location.longitude, location.altitude)
        // Resolved before lastLocation is replaced, so the fallback course compares this fix
        // against the previous one.
        val target = resolveBearing(location)
        // Keeps a copy made by the Location copy constructor when provider is non-null, otherwise
        // the caller's own instance.
        lastLocation = location.takeIf { it.provider != null }
            ?.let(::Location)
            ?: location
        // Returns the smoothed value even when the callback is throttled.
        return publishBearing(target)
    }

    fun currentBearing(): Float? = smoothedBearing

    override fun onSensorChanged(event: SensorEvent) {
        try {
            when (event.sensor.type) {
                Sensor.TYPE_ROTATION_VECTOR,
                Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
                -> {
                    if (sensorAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return
                    if (!updateRotationMatrix(event.values)) return
                    if (!remapForDisplayRotation()) return

                    SensorManager.getOrientation(remappedMatrix, orientationAngles)
                    // getOrientation gives azimuth in radians within [-π, π]; for example, -90°
                    // becomes 270°.
                    var azimuth = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                    if (azimuth < 0f) azimuth += 360f
                    azimuth = applyDeclination(azimuth)

                    compassAzimuth = azimuth
                    // Checks only the last fix's own bearing and speed; while it holds, the
                    // compass azimuth is stored but not published, so the GPS course wins.
                    val movingWithCourse =
                        lastLocation?.let { it.hasBearing() && it.speed >= MIN_SPEED_FOR_GPS_BEARING }
                            ?: false
                    if (!movingWithCourse) {
                        publishBearing(azimuth)
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        sensorAccuracy = accuracy
    }

    private fun updateRotationMatrix(values: FloatArray): Boolean {
        return try {
            when {
                values.size >= 4 -> SensorManager.getRotationMatrixFromVector(
                    rotationMatrix,
                    values,
                )
                // A 3-value vector lacks the scalar part, which is rebuilt as sqrt(1 - x² - y² -
                // z²) and clamped at 0 against rounding; for example, x=0.6, y=z=0 gives 0.8.
                values.size == 3 -> {
                    rotationVectorBuffer[0] = values[0]
                    rotationVectorBuffer[1] = values[1]
                    rotationVectorBuffer[2] = values[2]
                    rotationVectorBuffer[3] = sqrt(
                        max(
                            0f,
                            1f - values[0] * values[0] - values[1] * values[1] - values[2] * values[2],
                        ),
                    )
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVectorBuffer)
                }
                else -> return false
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Remaps the axes so that azimuth is measured from the top of the screen in its current
     * rotation; an unknown rotation or a failed remap drops the event.
     */
    private fun remapForDisplayRotation(): Boolean {
        return when (displayRotation()) {
            Surface.ROTATION_0 -> SensorManager.remapCoordinateSystem(
                rotationMatrix,
                SensorManager.AXIS_X,
                SensorManager.AXIS_Y,
                remappedMatrix,
            )
            Surface.ROTATION_90 -> SensorManager.remapCoordinateSystem(
                rotationMatrix,
                SensorManager.AXIS_Y,
                SensorManager.AXIS_MINUS_X,
                remappedMatrix,
            )
            Surface.ROTATION_180 -> SensorManager.remapCoordinateSystem(
                rotationMatrix,
                SensorManager.AXIS_MINUS_X,
                SensorManager.AXIS_MINUS_Y,
                remappedMatrix,
            )
            Surface.ROTATION_270 -> SensorManager.remapCoordinateSystem(
                rotationMatrix,
                SensorManager.AXIS_MINUS_Y,
                SensorManager.AXIS_X,
                remappedMatrix,
            )
            else -> false
        }
    }

    /**
     * API 30 and above read Activity.display, while older versions use
     * WindowManager.defaultDisplay; any exception gives ROTATION_0.
     */
    private fun displayRotation(): Int {
        return try {
            val activity = activityRef?.get()
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.display?.rotation ?: Surface.ROTATION_0
                } else {
                    @Suppress("DEPRECATION")
                    val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    @Suppress("DEPRECATION")
                    wm.defaultDisplay.rotation
                }
            } else {
                Surface.ROTATION_0
            }
        } catch (_: Exception) {
            Surface.ROTATION_0
        }
    }

    /**
     * Adds the local declination to turn magnetic into true bearing; for example, 350° plus 15°
     * becomes 5°.
     */
    private fun applyDeclination(magneticBearing: Float): Float {
        if (geoLatitude.isNaN() || geoLongitude.isNaN()) return magneticBearing
        return try {
            val field = GeomagneticField(
                geoLatitude.toFloat(),
                geoLongitude.toFloat(),
                geoAltitude.toFloat(),
                System.currentTimeMillis(),
            )
            normalizeBearing(magneticBearing + field.declination)
        } catch (_: Exception) {
            magneticBearing
        }
    }

    private fun resolveBearing(location: Location): Float? {
        if (location.hasBearing() && location.speed >= MIN_SPEED_FOR_GPS_BEARING) {
            return normalizeBearing(location.bearing)
        }
        val previous = lastLocation
        // The 4 m minimum keeps small GPS jitter from producing a course.
        if (previous != null && previous.distanceTo(location) >= MIN_MOVE_FOR_COURSE_M) {
            return normalizeBearing(previous.bearingTo(location))
        }
        // Can be null when no usable sensor reading has arrived yet.
        return compassAzimuth
    }

    private fun publishBearing(target: Float?): Float {
        // A null target keeps the previous smoothed value, or 0 when none exists yet.
        val bearing = target ?: smoothedBearing ?: 0f
        val smoothed = smoothAngle(smoothedBearing, bearing)
        smoothedBearing = smoothed

        val now = SystemClock.elapsedRealtime()
        val previous = lastPublishedBearing
        // With nothing published yet, the delta is MAX_VALUE, so the first value is always
        // published.
        val delta = if (previous == null) Float.MAX_VALUE else angularDistance(previous, smoothed)
        // Publishes on a change of 1.4° or more, or once 90 ms have passed; the time check runs
        // only when an update arrives.
        val shouldPublish =
            previous == null ||
                delta >= MIN_PUBLISH_DELTA ||
                (now - lastPublishTimeMs) >= MAX_PUBLISH_INTERVAL_MS

        if (shouldPublish) {
            lastPublishedBearing = smoothed
            lastPublishTimeMs = now
            onBearingChanged(smoothed)
        }
        return smoothed
    }

    /**
     * Moves 10% of the way along the shortest arc; for example, current 350 and target 10 give a
     * delta of 20, so the result is 352. Gaps under 0.9° keep the current value.
     */
    private fun smoothAngle(current: Float?, target: Float): Float {
        if (current == null) return target
        var delta = target - current
        while (delta > 180f) delta -= 360f
        while (delta < -180f) delta += 360f
        if (abs(delta) < MIN_SMOOTH_DELTA) return current
        return normalizeBearing(current + SMOOTHING * delta)
    }

    /**
     * Gives the smaller angle between two bearings; for example, 10 and 350 give 340, which
     * becomes 20.
     */
    private fun angularDistance(a: Float, b: Float): Float {
        var delta = abs(b - a) % 360f
        if (delta > 180f) delta = 360f - delta
        return delta
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so -10 becomes 350.
     */
    private fun normalizeBearing(value: Float): Float {
        var result = value % 360f
        if (result < 0f) result += 360f
        return result
    }

    private companion object {
        const val SMOOTHING = 0.1f
        const val MIN_SMOOTH_DELTA = 0.9f
        const val MIN_PUBLISH_DELTA = 1.4f
        const val MAX_PUBLISH_INTERVAL_MS = 90L
        const val MIN_SPEED_FOR_GPS_BEARING = 0.6f
        const val MIN_MOVE_FOR_COURSE_M = 4.0f
    }
}
