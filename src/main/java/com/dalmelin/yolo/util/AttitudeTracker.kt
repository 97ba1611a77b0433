/*
 * Tracks device orientation as a unit gravity vector plus a heading, and stores a snapshot that
 * callers poll through latest(). start picks one of two paths. With both a gyroscope and an
 * accelerometer, gyro rates rotate a fused gravity vector, which is nudged toward low-passed
 * accelerometer gravity while yaw accumulates. Otherwise a rotation-vector sensor or the
 * accelerometer alone drives the vector directly. Both paths remap axes by the display rotation
 * and end in publishGravity, which derives pitch and roll and adds the ground-learned mount
 * offset. All sensor callbacks run on one worker thread, and stop resets the gyro filter and yaw
 * state.
 */
package com.dalmelin.yolo.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * 姿态跟踪：设备有陀螺仪和加速度计时做互补滤波融合，否则回退到旋转向量/加速度计直接解算；
 * 另可用地面观测校正安装角 mount offset，并可选用旋转向量锚定陀螺仪积分的 yaw。
 */
object AttitudeTracker {

    /**
     * 设备坐标系姿态。[pitchDeg] 为经 [mountOffsetDeg] 校正后的 pitch，
     * [sensorPitchDeg] 为传感器原始 pitch；[rollDeg] 为传感器原始 roll；
     * [gravityCam] 为单位重力向量；[yawDeg] 为航向（度）。
     */
    class Attitude(
        val pitchDeg: Float,
        val sensorPitchDeg: Float,
        val rollDeg: Float,
        val gravityCam: FloatArray,
        val yawDeg: Float,
        val timestampNanos: Long,
    )

    /**
     * A non-null value marks a started tracker. start returns early while it is set, and
     * setMagAnchorEnabled registers the anchor only when it is set.
     */
    private var sensorManager: SensorManager? = null

    private fun publishGravity(
        gxCam: Float,
        gyCam: Float,
        gzCam: Float,
        yawDeg: Float,
        ts: Long,
    ) {
        // Normalising here lets callers pass raw m/s² gravity or an already-unit vector. A
        // near-zero vector is dropped, so the previous attitude stays published.
        val len = sqrt(gxCam * gxCam + gyCam * gyCam + gzCam * gzCam)
        if (len < 1e-6f) return
        val nx = gxCam / len
        val ny = gyCam / len
        val nz = gzCam / len
        // Pitch is the arcsine of the z component. The clamp stops float rounding just past ±1
        // from yielding NaN. For example, (0, 0.7071, 0.7071) gives 45°.
        val sensorPitch = Math.toDegrees(
            asin(nz.coerceIn(-1f, 1f)).toDouble(),
        ).toFloat()
        // Roll is the angle of the x,y components measured from +y: (0,1,0) gives 0° and (1,0,0)
        // gives 90°.
        val roll = Math.toDegrees(atan2(nx, ny).toDouble()).toFloat()
        // Kept separately so the accelerometer-only path can republish the last known heading.
        latestYawDeg = yawDeg
        // mountOffsetDeg is read at publish time, while sensorPitchDeg stays raw so
        // offerGroundObservation compares against the uncorrected value.
        latestAtt = Attitude(
            pitchDeg = sensorPitch + mountOffsetDeg,
            sensorPitchDeg = sensorPitch,
            rollDeg = roll,
            gravityCam = floatArrayOf(nx, ny, nz),
            yawDeg = yawDeg,
            timestampNanos = ts,
        )
    }

    /** 陀螺仪+加速度计互补滤波器状态（单位重力向量）。 */
    private var lastGyroTs = 0L
    /**
     * An all-zero fused vector means "not yet seeded" to the gyro branch. stop zeroes it so the
     * next run seeds again from the accelerometer.
     */
    private var fusedGx = 0f
    private var fusedGy = 0f
    private var fusedGz = 0f
    /**
     * Set only after both gyro and accelerometer are registered. It turns accelerometer events
     * into filter input only, and it limits rotation-vector events to yaw anchoring.
     */
    private var gyroFusionActive = false

    /** 陀螺仪积分累计 yaw（弧度），从 0 起始。 */
    private var yawRad = 0f

    /** 最近一次发布的 yaw（度）。 */
    @Volatile
    private var latestYawDeg = 0f

    /** 加速度计低通重力矢量。 */
    private var lpGx = 0f
    private var lpGy = 0f
    /**
     * Each update subtracts 0.1·a, so the filter settles at the negated reading: a steady az of
     * 9.81 gives lpGz = -9.81, the starting value. Because the start is nonzero, the gyro branch's
     * all-zero guard does not block the first gyro sample.
     */
    private var lpGz = -9.81f

    /** 传感器回调的专用工作线程。 */
    private var worker: HandlerThread? = null

    /** 是否用旋转向量锚定 yaw（门限 15°，α=0.01）。 */
    @Volatile
    private var magAnchorEnabled = false
    /**
     * Non-null only while the anchor listener is registered. It prevents double registration and
     * lets just that sensor be unregistered.
     */
    private var magSensor: Sensor? = null

    /** 陀螺仪 yaw 从 0 起算：锚定注册后的首个样本先把 yaw 对齐到旋转向量航向，此后才按门限校正。 */
    private var magAnchorAligned = false

    private fun valuesAnchorReady(event: SensorEvent): Boolean {
        return event.values.size >= 3
    }

    /**
     * The first sample after registration snaps yaw to the rotation-vector heading. Later samples
     * pull yaw 1% of the way toward it.
     */
    private fun anchorYaw(event: SensorEvent) {
        val rot = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rot, event.values)
        // Heading comes from entries 2 and 5 of the row-major rotation matrix. The same formula gives
        // rotVecYaw in the rotation-vector branch of onSensorChanged.
        val magYaw = Math.toDegrees(atan2(-rot[2].toDouble(), -rot[5].toDouble())).toFloat()
        if (!magAnchorAligned) {
            yawRad = Math.toRadians(magYaw.toDouble()).toFloat()
            magAnchorAligned = true
            return
        }
        // Wrapping picks the short way round: an anchor of 179° against a gyro yaw of -179° gives
        // 358, which wraps to -2.
        val diff = wrapDeg(magYaw - Math.toDegrees(yawRad.toDouble()).toFloat())
        // A 10° difference moves yaw by 0.1° per sample. Differences of 15° or more leave yaw
        // untouched.
        if (abs(diff) < 15f) {
            yawRad += Math.toRadians(diff * 0.01).toFloat()
        }
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so negative results are shifted up. For example,
     * -190 gives -10, then 350, and returns 170.
     */
    private fun wrapDeg(d: Float): Float {
        var x = (d + 180f) % 360f
        if (x < 0f) x += 360f
        return x - 180f
    }

    /**
     * One listener serves every registered sensor and dispatches by sensor type.
     */
    private val listener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    val ax = event.values[0]
                    val ay = event.values[1]
                    val az = event.values[2]
                    // 低通滤波抑制抖动与线加速度。
                    lpGx = lpGx * 0.9f - 0.1f * ax
                    lpGy = lpGy * 0.9f - 0.1f * ay
                    lpGz = lpGz * 0.9f - 0.1f * az
                    // In fusion mode the low-pass values only feed the gyro branch's 2%
                    // correction.
                    if (!gyroFusionActive) {
                        // 无陀螺仪融合时直接发布加速度计低通重力。
                        publishDeviceGravity(lpGx, lpGy, lpGz, latestYawDeg, event.timestamp)
                    }
                }

                Sensor.TYPE_GYROSCOPE -> {
                    // The fused vector is seeded from the low-pass gravity. If that is also all
                    // zero, the sample is skipped until the accelerometer has reported.
                    if (fusedGx == 0f && fusedGy == 0f && fusedGz == 0f) {
                        // 首次用加速度计低通值作初值。
                        if (lpGx == 0f && lpGy == 0f && lpGz == 0f) return
                        fusedGx = lpGx
                        fusedGy = lpGy
                        fusedGz = lpGz
                    }
                    // The first gyro sample after start or stop has lastGyroTs 0, so it only
                    // records its timestamp. Gaps over 0.5 s or non-increasing timestamps also
                    // skip integration but still update the timestamp, so the next sample uses a
                    // short interval.
                    val dt =
                        if (lastGyroTs == 0L) 0f else (event.timestamp - lastGyroTs) * 1e-9f
                    lastGyroTs = event.timestamp
                    if (dt <= 0f || dt > 0.5f) return
                    val gx = event.values[0]
                    val gy = event.values[1]
                    val gz = event.values[2]
                    // yaw 积分：角速度在重力方向上的分量。
                    yawRad += (gx * fusedGx + gy * fusedGy + gz * fusedGz) * dt
                    // ω 叉乘 重力向量。
                    val cx = gy * fusedGz - gz * fusedGy
                    val cy = gz * fusedGx - gx * fusedGz
                    val cz = gx * fusedGy - gy * fusedGx
                    // A first-order step: the gravity vector moves by ω×g scaled by dt, which the
                    // normalisation below keeps at unit length.
                    var nx = fusedGx - cx * dt
                    var ny = fusedGy - cy * dt
                    var nz = fusedGz - cz * dt
                    // 互补滤波：0.98·Gyro + 0.02·Accel（低通重力先归一为单位向量）。
                    val lpNorm = sqrt(lpGx * lpGx + lpGy * lpGy + lpGz * lpGz)
                    // Dividing by lpNorm makes both terms unit vectors, so each sample pulls the
                    // fused direction 2% toward accelerometer gravity.
                    nx = 0.98f * nx + 0.02f * lpGx / lpNorm
                    ny = 0.98f * ny + 0.02f * lpGy / lpNorm
                    nz = 0.98f * nz + 0.02f * lpGz / lpNorm
                    val norm = sqrt(nx * nx + ny * ny + nz * nz)
                    // Renormalising keeps the vector at unit length, so the yaw dot product above
                    // stays a pure projection onto gravity.
                    if (norm < 1e-6f) return
                    fusedGx = nx / norm
                    fusedGy = ny / norm
                    fusedGz = nz / norm
                    // Publishes the integrated yaw, which drifts freely unless the rotation-vector
                    // anchor is registered.
                    publishDeviceGravity(
                        fusedGx,
                        fusedGy,
                        fusedGz,
                        Math.toDegrees(yawRad.toDouble()).toFloat(),
                        event.timestamp,
                    )
                }

                else -> {
                    // 融合模式下旋转向量只用于锚定 yaw。
                    if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR && gyroFusionActive) {
                        // With the anchor disabled, rotation-vector events are ignored in fusion
                        // mode.
                        if (magAnchorEnabled && valuesAnchorReady(event)) anchorYaw(event)
                        return
                    }
                    // 无陀螺仪融合时直接由旋转矩阵解算。
                    val v = event.values
                    // This branch handles GAME_ROTATION_VECTOR and ROTATION_VECTOR when gyro
                    // fusion is off.
                    if (v.size < 3) return
                    val rot = FloatArray(9)
                    SensorManager.getRotationMatrixFromVector(rot, v)
                    // 按显示旋转重映射坐标系。
                    val rotInt = rotationProvider?.invoke() ?: Surface.ROTATION_0
                    val (ax, ay) = when (rotInt) {
                        Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                        Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                        Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                        else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
                    }
                    val remapped = FloatArray(9)
                    if (!SensorManager.remapCoordinateSystem(rot, ax, ay, remapped)) return
                    // Gravity comes from the negated bottom row of the remapped matrix.
                    val gx = -remapped[6]
                    val gy = -remapped[7]
                    val gz = -remapped[8]
                    val rotVecYaw =
                        Math.toDegrees(atan2(-remapped[2].toDouble(), -remapped[5].toDouble())).toFloat()
                    // The y and z flip matches publishDeviceGravity, so both paths publish one
                    // convention.
                    publishGravity(gx, -gy, -gz, rotVecYaw, event.timestamp)
                }
            }
        }
    }

    private fun publishDeviceGravity(
        gdx: Float,
        gdy: Float,
        gdz: Float,
        yawDeg: Float,
        ts: Long,
    ) {
        // The rotation is queried on every sample, so display changes apply without a restart.
        val rotInt = rotationProvider?.invoke() ?: Surface.ROTATION_0
        val (sx, sy, sz) =
            when (rotInt) {
                // This swaps axes per display rotation, the same mapping as the remap table in
                // onSensorChanged.
                Surface.ROTATION_90 -> Triple(gdy, -gdx, gdz)
                // At 180° both x and y are negated, and z is unchanged for every rotation.
                Surface.ROTATION_180 -> Triple(-gdx, -gdy, gdz)
                Surface.ROTATION_270 -> Triple(-gdy, gdx, gdz)
                else -> Triple(gdx, gdy, gdz)
            }
        // y and z are flipped here, as in the rotation-vector branch, so both paths publish one convention.
        publishGravity(sx, -sy, -sz, yawDeg, ts)
    }

    /** 最近一次发布的姿态。 */
    @Volatile
    private var latestAtt: Attitude? = null

    /** 返回当前显示旋转（Surface.ROTATION_*）。 */
    private var rotationProvider: (() -> Int)? = null

    /** 地面矫正 mount offset（deg）。 */
    @Volatile
    private var mountOffsetDeg: Float = 0f

    /**
     * The rotation provider is replaced even when already started, so a repeated start only
     * updates it. Without a SensorManager, sensorManager stays null, so a later start tries again.
     */
    fun start(context: Context, rotationProvider: () -> Int) {
        this.rotationProvider = rotationProvider
        if (sensorManager != null) return
        val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        if (sm == null) {
            latestAtt = defaultAttitude()
            return
        }
        // The worker must exist before registration, because each Handler binds to its looper.
        worker = HandlerThread("AttitudeTracker").apply { start() }
        // 有陀螺仪和加速度计时使用互补滤波融合。
        val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        val accelSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (gyro != null && accelSensor != null) {
            // 10_000 is the sampling period in microseconds, about 100 Hz.
            sm.registerListener(
                listener,
                gyro,
                10_000,
                Handler(worker!!.looper),
            )
            sm.registerListener(
                listener,
                accelSensor,
                10_000,
                Handler(worker!!.looper),
            )
            gyroFusionActive = true
            android.util.Log.d("AttitudeTracker", "gyro+accel complementary fusion active")
        } else {
            // 无陀螺仪兜底：优先 GAME_ROTATION_VECTOR，其次 ROTATION_VECTOR，最后加速度计。
            val sensor = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
                ?: sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                ?: accelSensor
            // The accelerometer is used here only when neither rotation-vector type exists.
            if (sensor != null) {
                sm.registerListener(
                    listener,
                    sensor,
                    10_000,
                    Handler(worker!!.looper),
                )
                android.util.Log.d("AttitudeTracker", "fallback sensor=${sensor.name} type=${sensor.type}")
            } else {
                android.util.Log.w("AttitudeTracker", "no usable sensor, default attitude only")
            }
        }
        // Callers get a default attitude until the first sensor sample arrives.
        latestAtt = defaultAttitude()
        sensorManager = sm
        // An anchor enabled before start is registered here, once gyroFusionActive and worker are
        // set.
        if (magAnchorEnabled) registerMagAnchor(sm)
    }

    /**
     * The default gravity is (0,1,0), and pitch equals the current mount offset.
     */
    private fun defaultAttitude(): Attitude =
        Attitude(mountOffsetDeg, 0f, 0f, floatArrayOf(0f, 1f, 0f), 0f, 0L)

    /**
     * unregisterListener(listener) also removes the anchor sensor. Low-pass values, latestAtt, the
     * mount offset and magAnchorEnabled survive, so a later start re-registers the anchor if it is
     * still enabled.
     */
    fun stop() {
        sensorManager?.unregisterListener(listener)
        sensorManager = null
        magSensor = null
        rotationProvider = null
        gyroFusionActive = false
        lastGyroTs = 0L
        fusedGx = 0f
        fusedGy = 0f
        fusedGz = 0f
        yawRad = 0f
        worker?.quitSafely()
        worker = null
    }

    /**
     * The flag is stored even before start, so start can pick it up.
     */
    fun setMagAnchorEnabled(context: Context, enabled: Boolean) {
        magAnchorEnabled = enabled
        val sm = sensorManager
            ?: (context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
            ?: return
        if (enabled) {
            // 仅在 start 之后注册。
            if (sensorManager != null) registerMagAnchor(sm)
        } else {
            // Only the anchor sensor is removed, and runCatching keeps an exception from
            // propagating.
            magSensor?.let { runCatching { sm.unregisterListener(listener, it) } }
            magSensor = null
        }
    }

    private fun registerMagAnchor(sm: SensorManager) {
        // Registration is skipped if the anchor is already registered, fusion is off, or the
        // tracker has not started.
        if (magSensor != null || !gyroFusionActive || worker == null) return
        val s = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        // Clearing the flag makes the first anchor sample snap yaw instead of nudging it.
        magAnchorAligned = false
        runCatching {
            sm.registerListener(
                listener,
                s,
                10_000,
                Handler(worker!!.looper),
            )
        }.onSuccess {
            // Recorded only when registerListener did not throw.
            magSensor = s
            android.util.Log.d("AttitudeTracker", "mag yaw anchor registered (α=0.01, gate 15°)")
        }
    }

    /**
     * Returns null before the first start, and afterwards the default until samples arrive.
     */
    fun latest(): Attitude? = latestAtt

    /**
     * 地面矫正：按观测 pitch 以 α=0.02 平滑更新 mount offset，偏差超过 15° 的观测忽略。
     */
    fun offerGroundObservation(observedPitchDeg: Float) {
        val a = latestAtt ?: return
        val alpha = 0.02f
        val err = observedPitchDeg - a.sensorPitchDeg
        // The error is taken against raw sensor pitch, so the offset converges to observed minus
        // sensor pitch. For example, observed 12 with sensor 10 and offset 0 gives an err of 2 and
        // a new offset of 0.04. Observations more than 15° away are rejected.
        if (abs(err) > 15f) return
        mountOffsetDeg += (err - mountOffsetDeg) * alpha
    }

    fun resetMountOffset() {
        // The reset shows up in pitchDeg only at the next publish; latestAtt still carries the old
        // offset until then.
        mountOffsetDeg = 0f
    }

    fun mountOffset(): Float = mountOffsetDeg
}
