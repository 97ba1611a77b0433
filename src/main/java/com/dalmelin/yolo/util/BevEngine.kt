/*
 * Builds a top-down map centred on the phone from several inputs: detection boxes in update, a
 * 256×256 disparity map in updateDepth, gravity and yaw in setAttitude, an autofocus wall distance
 * in setAfWall, and yaw-tagged wall points in offerFocusPoint. update rebuilds a lookup table from
 * image row to ground distance, using camera height, effective pitch and focal length. It then
 * turns each box's bottom edge into a forward distance and a lateral offset and associates the
 * results with tracks by class, distance and IoU. updateDepth reads that same table and the ground
 * row band it produces, so it does nothing useful until update has run at least once. All
 * mutations happen under one lock and republish a BevSnapshot, which snapshot() hands out without
 * further work.
 */
package com.dalmelin.yolo.util

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 俯视地图（Bird's Eye View）— 算法内核。
 *
 * 以手机为中心，把检测目标与前方墙面铺成平面地图。数据来自：
 *  - 检测框（[update]）：地面距离查找表（相机高 + 俯仰角 + 焦距）求目标距离/横向位置
 *  - 原生深度图（[updateDepth]）：最小二乘尺度反推 + 前方扇区无 YOLO 障碍时的墙面判定
 *  - 姿态（[setAttitude]）：重力向量定地面法向量
 *
 * 线程安全：状态变更在 [lock] 内；[snapshot] 返回最近一次构建的快照。
 */
class BevEngine {

    companion object {
        private const val AF_WALL_FADE_NANOS = 300_000_000L
        private const val AF_WALL_HYST_M = 0.1f
        private const val AF_WALL_MIN_UPD_NANOS = 200_000_000L
        private const val CLS_PERSON = 0
        /**
         * Side of the square disparity grid; cells are read row-major as depthMap[dy * DEPTH_N +
         * dx].
         */
        private const val DEPTH_N = 256
        private const val LUT_N = 512
        /**
         * Rays closer to horizontal than this angle, in radians, get no ground distance, which
         * keeps camH / tan from blowing up near the horizon.
         */
        private const val MIN_GROUND_ANGLE_RAD = 0.035f
        /**
         * updateDepth samples a SAMPLE_ROWS × SAMPLE_COLS grid, 240 points, and needs at least a
         * third of them (80) to be valid before fitting a scale.
         */
        private const val SAMPLE_COLS = 12
        private const val SAMPLE_ROWS = 20
        private const val SCAN_MAX_POINTS = 600
        /**
         * Scan points older than 60 s, measured against the newest point's timestamp, are dropped.
         */
        private const val SCAN_TTL_NANOS = 60_000_000_000L
        private const val WALL_BAND_M = 3.0f
        private const val WALL_CONFIRM_FRAMES = 4
        private const val WALL_STATIC_DIST = 1.5f
        private const val WALL_STATIC_FRAMES = 4
    }

    // ── 输入（由 update/updateDepth/setConfig 写入）──

    /** 当前帧 YOLO 框（归一化坐标）。 */
    private var frameBoxes: List<DetectorUtils.Companion.BoundingBox> = emptyList()
    /** 当前帧 YOLO 框所在 model 输入空间尺寸；updateDepth() 的 yoloInSector 映射回图像空间用。 */
    private var frameModelInput: Int = 640
    /**
     * Zero until the first accepted update call; updateDepth returns early while either is zero.
     */
    private var frameImageW = 0
    private var frameImageH = 0
    /**
     * setConfig clamps this to 0.2–1.5 m.
     */
    private var camH = 0.5f            // 相机距地高度(m)
    private var fx = 1000f             // 焦距像素，由 setConfig 注入
    private val lock = Any()
    /** 手机重力方向（相机系）——地面法向量 = -gravityCam。 */
    private val gravityCam = floatArrayOf(0f, 1f, 0f)
    /** 注入的深度图尺度因子（metricScale 不可用时的备选）。 */
    private var hintScale = 0f
    /** 深度图拟合出的尺度因子（metric = scale / disparity）及最近一次有效值。 */
    private var metricScale = 0f
    /**
     * Holds the most recent positive metricScale and serves as the last fallback when neither a
     * fitted scale nor a hint is available.
     */
    private var lastMetricScale = 0f
    /**
     * Set true once a depth frame yields enough valid samples; nothing in this class clears it
     * again.
     */
    private var depthOkFlag = false
    /** 从深度图地面平面拟合得到的地面俯仰观测（度）。 */
    var onGroundObservation: ((slopeDeg: Float) -> Unit)? = null
    /** 类别号 → 显示标签。 */
    var labelResolver: ((Int) -> String)? = null
    /**
     * Feeds the snapshot's pitch, slope and attitude flags, so snapshots built by other entry
     * points reuse the last pitch seen by update.
     */
    private var lastThetaEff = 0f      // update() 缓存的 θeff(°)

    // ── 地面距离查找表：行号 → 地面距离(m)，射线与地面夹角 ≤ MIN_GROUND_ANGLE_RAD 记 -1 ──
    private val lut = FloatArray(LUT_N)
    /**
     * NaN forces a table build on the first update, whatever lutDirty says.
     */
    private var lutTheta = Float.NaN
    private var lutImgH = 0
    private var lutDirty = true
    /** 深度尺度标定用的地面行带（1m–6m 对应的图像行，不可用时为 -1）。 */
    private var bandNearV = -1f
    private var bandFarV = -1f

    // ── 墙面判定状态 ──
    @Volatile var wallDebug: String = "waiting depth..."
    /**
     * A wall becomes confirmed after 2 consecutive qualifying depth frames; wallAlpha rises by
     * 0.15 per confirmed frame and falls by 0.25 per frame once the wall is released.
     */
    private var wallConfirmed = false
    private var wallObsCount = 0
    private var wallDist = 0f
    private var wallAlpha = 0f
    private var wallPrevZ = -1f
    private var wallShrinkCount = 0
    private var wallStaticCount = 0

    // ── 坡度基线：|θ|≤30° 且 1s 内变化 ≤0.5° 时锁定 ──
    private var slopeBaseline = Float.NaN
    private var slopeCandidate = Float.NaN
    private var slopeStableNanos = 0L

    /**
     * Volatile because setAttitude writes it without the lock when no gravity vector is given.
     */
    @Volatile private var latestYawDeg = 0f

    // ── yaw 扫墙 ──
    @Volatile var scanActiveFlag: Boolean = false
        private set
    /**
     * Kept in arrival order, oldest first, so trimming always removes from the head.
     */
    private val scanPts = ArrayList<ScanRaw>(256)
    private var scanLastRawYaw = Float.NaN // 上次 yaw 原始值
    /** yaw 累计位移（相对采集起点，度）。 */
    private var scanPsi = 0f
    private var scanStartYaw = Float.NaN
    private var scanSpanDeg = 0f
    private var scanPointsCache: List<ScanPoint> = emptyList()
    private var scanSegmentsCache: List<ScanSegment> = emptyList()

    // ── AF 墙距：0.1m 滞回 + 200ms 最小更新间隔 + 300ms 淡入淡出 ──
    private var afWallDm = 0f
    private var afWallTargetOn = false
    /**
     * Back-dated on every on/off switch so that the fade continues from the current alpha instead
     * of restarting at 0 or 1.
     */
    private var afWallFadeStartNanos = 0L
    private var afWallLastUpdNanos = 0L

    /**
     * heightM is estimated from the box's pixel height and the track distance in
     * buildSnapshotLocked.
     */
    class BevObject(
        val id: Int, val cls: Int, val label: String?,
        val xM: Float, val yM: Float, val velX: Float, val velY: Float, val heightM: Float,
        /** 结构化高度怪（人且高度∉[0.8,2.4]m） */
        val suspect: Boolean,
    )
    class BevWall(val distM: Float, val alpha: Float)
    /** 墙面原始采样点：psi(°) 累计方位 + d(m) 距离 + tNanos + lowP(横滚过大时低精度)。 */
    private class ScanRaw(val psiDeg: Float, val dM: Float, val tNanos: Long, val lowP: Boolean)
    /** 墙面采样点：x=右(m)，y=前(m)。 */
    class ScanPoint(val xM: Float, val yM: Float, val lowPrecision: Boolean)
    /** 拟合线段：psi 排序分段后的最小二乘直线；interpolated=true→相邻段间隙 8°–25° 的补线。 */
    class ScanSegment(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val interpolated: Boolean)

    /**
     * 目标跟踪：同类且距离差 <1m 的轨迹中取 IoU>0.3 最大者关联，位置 EMA α=0.35；连续丢失 >3 帧删除。
     * 速度 = (x,y) 位置差分 EMA。
     */
    private class Track {
        /**
         * The matched flag is only meaningful during one update call; it is reset at the start of
         * association.
         */
        var id = 0; var cls = 0; var x = 0f; var y = 0f  // x=右(m)，y=前(m)
        var vx = 0f; var vy = 0f
        var dist = 0f          // 相机到目标的地面距离(m)（latest）
        var lastNanos = 0L; var age = 0; var missed = 0; var matched = false
        var lastBoxX1 = 0f; var lastBoxY1 = 0f; var lastBoxX2 = 0f; var lastBoxY2 = 0f  // 归一化 box，供 IoU 关联
    }
    /**
     * Ids come from nextId, which only increases, so a deleted track's id is never handed out
     * again.
     */
    private val tracks = ArrayList<Track>(16)
    private var nextId = 1

    class BevSnapshot(
        val thetaDeg: Float,   // 相机俯仰角
        val slopeDeg: Float,   // 坡度估计（相对基线）
        val attitudeExceeded: Boolean,
        val objects: List<BevObject>,
        val wall: BevWall?,
        val depthOk: Boolean,  // 深度图是否可用
        val mountOffsetDeg: Float,
        val scanActive: Boolean,
        val scanPoints: List<ScanPoint>,
        val scanSegments: List<ScanSegment>,
        val scanCount: Int,
        val scanSpanDeg: Float,
        val yawNowDeg: Float = 0f,        // 当前 yaw（度）
        val scanStartYawDeg: Float = 0f,  // 扫描起始 yaw（度）
        /** AF 墙距 dM（0=未捕获）。 */
        val afWallDm: Float = 0f,
        /** 墙图标淡入淡出 alpha [0,1]。 */
        val afWallAlpha: Float = 0f,
    )
    /**
     * Placeholder returned by snapshot() until the first mutation builds a real one.
     */
    private var cachedSnapshot: BevSnapshot = BevSnapshot(0f, 0f, false, emptyList(), null, false, 0f, false, emptyList(), emptyList(), 0, 0f)

    /**
     * A non-positive focal length rejects the whole call, so the height is not applied either.
     */
    fun setConfig(camHeightM: Float, fxPx: Float) {
        if (fxPx <= 0f) return
        synchronized(lock) {
            camH = camHeightM.coerceIn(0.2f, 1.5f)
            fx = fxPx
            // 地面距离 LUT 仅依赖 h/θeff/fx；变了必须重建。
            lutDirty = true
        }
    }

    /** 更新重力方向与 yaw；无有效重力向量时仍更新 yaw。 */
    fun setAttitude(gravityCam: FloatArray?, yawDeg: Float = 0f) {
        // The yaw write outside the lock relies on latestYawDeg being volatile.
        if (gravityCam == null || gravityCam.size < 3) {
            latestYawDeg = yawDeg
            return
        }
        synchronized(lock) {
            // Copies the values so the caller may reuse its array; only the first three components
            // are read.
            System.arraycopy(gravityCam, 0, this.gravityCam, 0, 3)
            latestYawDeg = yawDeg
        }
    }

    /** 清除坡度基线，之后由 update 重新锁定。 */
    fun resetSlopeBaseline() { synchronized(lock) { slopeBaseline = Float.NaN; slopeCandidate = Float.NaN; slopeStableNanos = 0L } }

    @Deprecated("yaw 扫墙已下线（v2.17.7）：改用 setAfWall；代码保留仅为降低回归风险")
    fun scanCount(): Int = synchronized(lock) { scanPts.size }

    @Deprecated("yaw 扫墙已下线（v2.17.7）：改用 setAfWall；代码保留仅为降低回归风险")
    fun setScanActive(active: Boolean) {
        synchronized(lock) {
            // Changing the flag neither clears nor trims the collected points; clearScan does
            // that.
            scanActiveFlag = active
            cachedSnapshot = buildSnapshotLocked()
        }
    }

    @Deprecated("yaw 扫墙已下线（v2.17.7）：改用 setAfWall；代码保留仅为降低回归风险")
    fun scanActive(): Boolean = scanActiveFlag

    @Deprecated("yaw 扫墙已下线（v2.17.7）：改用 setAfWall；代码保留仅为降低回归风险")
    fun scanStartYawDeg(): Float = synchronized(lock) { if (scanStartYaw.isNaN()) 0f else scanStartYaw }

    @Deprecated("yaw 扫墙已下线（v2.17.7）：改用 setAfWall；代码保留仅为降低回归风险")
    fun clearScan() {
        synchronized(lock) {
            scanPts.clear()
            scanLastRawYaw = Float.NaN
            scanPsi = 0f
            scanStartYaw = Float.NaN
            rebuildScanGeometryLocked()
            cachedSnapshot = buildSnapshotLocked()
        }
    }

    /** 扫墙采样：按 yaw 累计方位记录一个墙距点，超过 TTL 或点数上限的旧点丢弃。 */
    @Deprecated("yaw 扫墙已下线（v2.17.7）：改用 setAfWall；代码保留仅为降低回归风险")
    fun offerFocusPoint(yawDeg: Float, dM: Float, tNanos: Long) {
        // Checked again under the lock because the flag can change between this check and
        // acquiring it; roll is read beforehand so the lock is not held during that call.
        if (!scanActiveFlag) return
        val roll = AttitudeTracker.latest()?.rollDeg ?: 0f
        // Points taken with |roll| above 20° are kept but flagged as low precision.
        val lowP = abs(roll) > 20f
        synchronized(lock) {
            if (!scanActiveFlag) return
            // The first point after a clear defines psi = 0 and records the starting yaw.
            if (scanLastRawYaw.isNaN()) {
                scanLastRawYaw = yawDeg
                scanStartYaw = yawDeg
            }
            scanPsi += wrapDeg(yawDeg - scanLastRawYaw)
            scanLastRawYaw = yawDeg
            // Distances are clamped to 0.2–3 m before storage, so a 5 m reading is stored as 3 m.
            scanPts.add(ScanRaw(scanPsi, dM.coerceIn(0.2f, 3f), tNanos, lowP))
            // Both the age limit and the 600-point cap are enforced here; for example, a point 61
            // s older than the newest one is removed even when the list is short.
            while (scanPts.isNotEmpty() &&
                (tNanos - scanPts.first().tNanos > SCAN_TTL_NANOS || scanPts.size > SCAN_MAX_POINTS)
            ) {
                scanPts.removeAt(0)
            }
            rebuildScanGeometryLocked()
            cachedSnapshot = buildSnapshotLocked()
        }
    }

    /** AF 墙距输入（null/≤0 = 无墙）：开关时淡入淡出，开启中按滞回 + 最小间隔更新距离。 */
    fun setAfWall(dM: Float?) {
        // Three cases: a wall disappearing starts a fade-out, a wall appearing starts a fade-in
        // and jumps straight to the new distance, and a wall that stays on only moves its distance
        // after passing the hysteresis and rate limits.
        val now = System.nanoTime()
        synchronized(lock) {
            // Null or non-positive input means no wall; positive values are clamped, so 5.0
            // becomes 3.0 and 0.1 becomes 0.2.
            val t = dM?.takeIf { it > 0f }?.coerceIn(0.2f, 3f) ?: 0f
            if (t <= 0f && afWallTargetOn) {
                val a0 = afWallAlphaNow(now)
                afWallTargetOn = false
                // Back-dating by (1 - a0) of the fade time makes the fade-out begin at a0; for
                // example, a0 = 0.6 sets the start 120 ms ago, and 1 - 120/300 = 0.6.
                afWallFadeStartNanos = now - ((1f - a0) * AF_WALL_FADE_NANOS).toLong()
            } else if (t > 0f && !afWallTargetOn) {
                val a0 = afWallAlphaNow(now)
                afWallTargetOn = true
                afWallDm = t
                afWallLastUpdNanos = now
                // Back-dating by a0 of the fade time makes the fade-in resume at a0 rather than at
                // 0.
                afWallFadeStartNanos = now - (AF_WALL_FADE_NANOS * a0).toLong()
            } else if (t > 0f && abs(t - afWallDm) >= AF_WALL_HYST_M && now - afWallLastUpdNanos >= AF_WALL_MIN_UPD_NANOS) {
                afWallLastUpdNanos = now
                afWallDm = t
            }
            // The snapshot stores alpha as sampled at build time, so the fade only appears to
            // advance when some call rebuilds the snapshot.
            cachedSnapshot = buildSnapshotLocked()
        }
    }

    /**
     * Linear ramp over 300 ms from the back-dated start, inverted when the target is off.
     */
    private fun afWallAlphaNow(now: Long): Float {
        val f = ((now - afWallFadeStartNanos).coerceAtLeast(0L) / AF_WALL_FADE_NANOS.toFloat()).coerceIn(0f, 1f)
        return if (afWallTargetOn) f else 1f - f
    }

    fun update(
        bboxes: List<DetectorUtils.Companion.BoundingBox>?, imageW: Int, imageH: Int, modelInput: Int,
        thetaEffDeg: Float, nowNanos: Long,
    ) {
        // Invalid sizes leave all state untouched, including track miss counters and the snapshot.
        if (imageW <= 0 || imageH <= 0 || modelInput <= 0) return
        synchronized(lock) {
            lastThetaEff = thetaEffDeg
            frameImageW = imageW
            frameImageH = imageH
            frameModelInput = modelInput
            frameBoxes = bboxes ?: emptyList()
            // The table must match the current pitch and height before any box distance is looked
            // up.
            rebuildLutIfNeeded(thetaEffDeg, imageH)
            val cx = imageW / 2f
            // Box coordinates are normalised to the model input; dividing by this scale maps them
            // to image pixels. For example, a 1280×720 image with a 640 input gives k = 0.5, so y2
            // = 0.5 maps to row 640.
            val k = min(modelInput.toFloat() / imageW, modelInput.toFloat() / imageH)
            val list = bboxes ?: emptyList()
            // (框, 地面距离, 横向偏移)
            val measured = ArrayList<Triple<DetectorUtils.Companion.BoundingBox, Float, Float>>(list.size)
            for (b in list) {
                val vBottom = b.y2 * modelInput / k
                val uCenter = b.cx * modelInput / k
                // The box bottom is taken as the ground contact row.
                val d = distanceAtRow(vBottom, imageH)
                // Boxes whose bottom lies at or above the usable ground rows get no track update
                // this frame.
                if (d <= 0f) continue
                val dc = d.coerceAtMost(30f)
                // Pinhole lateral offset: a box centre 200 px right of the image centre at 5 m
                // with fx = 1000 lies 1 m to the right.
                measured.add(Triple(b, dc, (uCenter - cx) * dc / fx))
            }
            for (t in tracks) t.matched = false
            val pending = ArrayList<Track>()
            // Greedy association in box order; a track can be claimed by only one box per frame,
            // so an earlier box can take the track a later box overlaps better.
            for ((b, d, lateral) in measured) {
                var best: Track? = null
                // Starting at 0.3 means a track is matched only when IoU is strictly greater than
                // 0.3.
                var bestIou = 0.3f
                for (t in tracks) {
                    if (t.matched || t.cls != b.cls || abs(t.dist - d) >= 1f) continue
                    val iou = iouNorm(b, t)
                    if (iou > bestIou) {
                        bestIou = iou
                        best = t
                    }
                }
                if (best != null) {
                    best.matched = true
                    best.missed = 0
                    best.age += 1
                    best.dist = d
                    best.lastBoxX1 = b.x1
                    best.lastBoxY1 = b.y1
                    best.lastBoxX2 = b.x2
                    best.lastBoxY2 = b.y2
                    val a = if (best.age <= 1) 1f else 0.35f
                    // The time step is clamped to 0.03–1 s so that duplicate timestamps or long
                    // gaps cannot produce huge or vanishing velocities.
                    val dt = ((nowNanos - best.lastNanos) / 1e9f).coerceIn(0.03f, 1f)
                    if (best.age > 1) {
                        // The velocity EMA (weight 0.25) is computed against the smoothed position
                        // before that position moves toward the new measurement.
                        best.vx = (lateral - best.x) / dt * 0.25f + best.vx * 0.75f
                        best.vy = (d - best.y) / dt * 0.25f + best.vy * 0.75f
                    }
                    best.x += (lateral - best.x) * a
                    best.y += (d - best.y) * a
                    best.lastNanos = nowNanos
                    continue
                }
                // New tracks wait in pending so that later boxes in the same frame cannot match
                // them and they are not charged a miss below.
                pending.add(Track().apply {
                    id = nextId++
                    cls = b.cls
                    x = lateral
                    y = d
                    dist = d
                    lastNanos = nowNanos
                    age = 1
                    lastBoxX1 = b.x1
                    lastBoxY1 = b.y1
                    lastBoxX2 = b.x2
                    lastBoxY2 = b.y2
                })
            }
            // Unmatched tracks gain one miss and are removed on the 4th consecutive miss; any
            // match resets the count to 0.
            tracks.removeAll {
                if (it.matched) {
                    false
                } else {
                    it.missed += 1
                    it.missed > 3
                }
            }
            tracks.addAll(pending)
            // The baseline locks once pitch stays within 0.5° of a candidate for more than 1 s
            // while |θ| ≤ 30°. For example, 10.0° at t0 followed by 10.3° at t0 + 1.2 s locks
            // 10.0°. A larger jump restarts the candidate, and leaving ±30° clears it.
            if (slopeBaseline.isNaN()) {
                if (abs(thetaEffDeg) <= 30f) {
                    if (!slopeCandidate.isNaN() && abs(thetaEffDeg - slopeCandidate) <= 0.5f) {
                        if (nowNanos - slopeStableNanos > 1_000_000_000L) slopeBaseline = slopeCandidate
                    } else {
                        slopeCandidate = thetaEffDeg
                        slopeStableNanos = nowNanos
                    }
                } else {
                    slopeCandidate = Float.NaN
                }
            }
            cachedSnapshot = buildSnapshotLocked()
        }
    }

    /** 深度图（256×256 视差）：地面行带反推尺度、拟合地面平面、前方扇区墙面判定。 */
    fun updateDepth(depthMap: FloatArray, scaleHint: Float) {
        if (depthMap.size < DEPTH_N * DEPTH_N) return
        synchronized(lock) {
            hintScale = scaleHint
            if (frameImageW <= 0 || frameImageH <= 0) return
            // The band comes from the lookup-table rebuild in update; without it there are no rows
            // to calibrate against.
            if (bandNearV < 0f || bandFarV < 0f) return
            val cx = frameImageW / 2f
            val rows = SAMPLE_ROWS
            val cols = SAMPLE_COLS
            val q = FloatArray(rows * cols)
            val gd = FloatArray(rows * cols)
            var n = 0
            // Covers roughly ±25° around the image centre; with fx = 1000 that is about ±466 px,
            // clipped to the image.
            val colHalf = tan(Math.toRadians(25.0)).toFloat() * fx
            val uMin = (cx - colHalf).coerceAtLeast(0f)
            val uMax = (cx + colHalf).coerceAtMost(frameImageW - 1f)
            for (r in 0 until rows) {
                // r = 0 lies on the near (1 m) row and r = rows - 1 on the far (6 m) row.
                val v = bandNearV + (bandFarV - bandNearV) * r / (rows - 1f)
                val dGeo = distanceAtRow(v, frameImageH)
                if (dGeo <= 0f) continue
                for (c in 0 until cols) {
                    val u = uMin + (uMax - uMin) * c / (cols - 1f)
                    // Image pixels are scaled to the 256 grid; for example, u = 640 in a 1280-wide
                    // image reads column 128.
                    val dx = (u / frameImageW * DEPTH_N).toInt().coerceIn(0, DEPTH_N - 1)
                    val dy = (v / frameImageH * DEPTH_N).toInt().coerceIn(0, DEPTH_N - 1)
                    val disp = depthMap[dy * DEPTH_N + dx]
                    // Disparities at or below 1 count as invalid and are skipped in every pass.
                    if (disp <= 1f) continue
                    // Stores inverse disparity so that metric distance ≈ s · q, the model
                    // leastSquaresScale fits.
                    q[n] = 1f / disp
                    gd[n] = dGeo
                    n++
                }
            }
            if (n < rows * cols / 3) return
            depthOkFlag = true
            var s = leastSquaresScale(q, gd, n)
            if (s > 0f) {
                // 剔除相对误差 >30% 的点后重拟合
                var inliers = 0
                for (i in 0 until n) {
                    // Keeps points within 30 % relative error; for example, ground 4 m against
                    // predicted 5 m gives 0.25 and is kept.
                    if (abs(q[i] * s - gd[i]) / gd[i] <= 0.3f) {
                        q[inliers] = q[i]
                        gd[inliers] = gd[i]
                        inliers++
                    }
                }
                // With fewer than 8 inliers the first fit over all points is kept.
                if (inliers >= 8) s = leastSquaresScale(q, gd, inliers)
                if (s > 0f) {
                    // The EMA at weight 0.3 applies only when the new fit is within 80 % of the
                    // current scale; for example, 2 → 3 gives 2.3, while 2 → 4 replaces it
                    // outright with 4.
                    metricScale = if (metricScale > 0f && abs(s - metricScale) <= metricScale * 0.8f)
                        metricScale * 0.7f + s * 0.3f else s
                    if (metricScale > 0f) lastMetricScale = metricScale
                }
            }
            // A second pass over the same grid, with the same skips, builds camera-frame points,
            // so i never exceeds n.
            val px = FloatArray(n)
            val py = FloatArray(n)
            val pz = FloatArray(n)
            var i = 0
            for (r in 0 until rows) {
                val v = bandNearV + (bandFarV - bandNearV) * r / (rows - 1f)
                if (distanceAtRow(v, frameImageH) <= 0f) continue
                for (c in 0 until cols) {
                    val u = uMin + (uMax - uMin) * c / (cols - 1f)
                    val dx = (u / frameImageW * DEPTH_N).toInt().coerceIn(0, DEPTH_N - 1)
                    val dy = (v / frameImageH * DEPTH_N).toInt().coerceIn(0, DEPTH_N - 1)
                    val disp = depthMap[dy * DEPTH_N + dx]
                    if (disp <= 1f) continue
                    val z = metricScale / disp
                    // Back-projection with x to the right, y down and z forward, because image
                    // rows grow downward.
                    px[i] = (u - cx) * z / fx
                    py[i] = (v - frameImageH / 2f) * z / fx
                    pz[i] = z
                    i++
                }
            }
            val normal = FloatArray(3)
            if (fitPlane(px, py, pz, i, normal)) {
                // Up is the opposite of the stored gravity direction.
                val upX = -gravityCam[0]
                val upY = -gravityCam[1]
                val upZ = -gravityCam[2]
                val dotUp = (normal[0] * upX + normal[1] * upY + normal[2] * upZ).coerceIn(-1f, 1f)
                // 平面法向量与重力向上方向夹角 <30° 才算地面
                if (Math.toDegrees(acos(dotUp).toDouble()).toFloat() < 30f) {
                    // The forward tilt of the ground plane comes from the normal's z component
                    // with the sign flipped; a normal with z = -0.17 reports about +9.8°.
                    val obs = -Math.toDegrees(asin(normal[2].coerceIn(-1f, 1f)).toDouble()).toFloat()
                    if (obs in -45f..45f) {
                        // The callback runs on the caller's thread while the lock is held.
                        onGroundObservation?.invoke(obs)
                    }
                }
            }
            // Priority order: the fitted scale, then the injected hint, then the last fitted
            // value.
            val scale = when {
                metricScale > 0f -> metricScale
                hintScale > 0f -> hintScale
                else -> lastMetricScale
            }
            if (scale > 0f) {
                // 前方 ±20° 扇区、3–8m 地面行带：明显近于地面期望距离的深度点视为墙
                val secHalf = tan(Math.toRadians(20.0)).toFloat() * fx
                val s0 = ((cx - secHalf).coerceAtLeast(0f) / frameImageW * DEPTH_N).toInt().coerceIn(0, DEPTH_N - 1)
                val s1 = ((cx + secHalf).coerceAtMost(frameImageW - 1f) / frameImageW * DEPTH_N).toInt().coerceIn(0, DEPTH_N - 1)
                // Any box centre inside the sector blocks a new confirmation and releases a
                // confirmed wall.
                val yoloHit = yoloInSector(cx, secHalf)
                // vTop is the 8 m row, higher in the image, and vBot is the 3 m row; when a
                // distance is out of the table's range, the topmost valid row or the bottom row is
                // used instead.
                val vTop = rowOfDistance(8f, frameImageH).takeIf { it >= 0f } ?: firstValidRow(frameImageH)
                val vBot = rowOfDistance(3f, frameImageH).takeIf { it >= 0f } ?: (frameImageH - 1f)
                // The band must span more than 4 image pixels to be sampled.
                if (vBot > vTop + 4f) {
                    val rTop = (vTop / frameImageH * DEPTH_N).toInt().coerceIn(0, DEPTH_N - 1)
                    val rBot = (vBot / frameImageH * DEPTH_N).toInt().coerceIn(0, DEPTH_N - 1)
                    val obs = ArrayList<Float>(96)
                    var total = 0
                    for (r in 0 until 8) {
                        // Eight rows spread evenly from rTop to rBot inclusive.
                        val dy = (rTop + (rBot - rTop) * r / 7f).toInt().coerceIn(min(rTop, rBot), max(rTop, rBot))
                        val vImg = frameImageH * dy / DEPTH_N.toFloat()
                        val expect = distanceAtRow(vImg, frameImageH)
                        if (expect <= 0f) continue
                        // Every third column is sampled; total also counts invalid disparities, so
                        // coverage is the fraction of all probed cells that look like a wall.
                        for (dx in s0..s1 step 3) {
                            val disp = depthMap[dy * DEPTH_N + dx]
                            total++
                            if (disp <= 1f) continue
                            val z = scale / disp
                            // A cell counts as a wall when it is nearer than 60 % of the ground
                            // distance expected at its row and under 3 m; for example, z = 2 m
                            // where 4 m is expected counts.
                            if (z < 0.6f * expect && z < 3f) obs.add(z)
                        }
                    }
                    val coverage = if (total > 0) obs.size.toFloat() / total else 0f
                    obs.sort()
                    // The median is used only when at least 12 wall cells were found; otherwise -1
                    // marks no observation.
                    val zObs = if (obs.size >= 12) obs[obs.size / 2] else -1f
                    val zStr = if (zObs > 0f) "%.1f".format(zObs) else "--"
                    wallDebug = "cov=%.2f obs=%d/%d z=%s scale=%.2f band=%d-%d yolo=%d th=%.1f".format(
                        coverage, obs.size, total, zStr, scale, rTop, rBot, if (yoloHit) 1 else 0, lutTheta,
                    )
                    // Confirmation needs two consecutive frames with no detection in the sector,
                    // coverage above 0.5 and a valid median; any other frame restarts the count.
                    if (!wallConfirmed) {
                        if (!yoloHit && coverage > 0.5f && zObs > 0f) {
                            wallObsCount++
                            if (wallObsCount >= 2) {
                                wallConfirmed = true
                                wallDist = zObs
                            }
                        } else {
                            wallObsCount = 0
                        }
                    }
                    if (wallConfirmed) {
                        // Release uses looser thresholds than confirmation (coverage under 0.25 or
                        // median beyond 3.2 m), which adds hysteresis; a -1 median alone neither
                        // releases nor updates the wall.
                        if (yoloHit || coverage < 0.25f || zObs > 3.2f) {
                            wallConfirmed = false
                            wallObsCount = 0
                        } else if (zObs > 0f) {
                            // 靠近立即跟随，远离平滑
                            wallDist = if (zObs < wallDist) zObs else wallDist * 0.7f + 0.3f * zObs
                            wallAlpha = (wallAlpha + 0.15f).coerceAtMost(1f)
                        }
                    }
                }
            }
            if (!wallConfirmed && wallAlpha > 0f) {
                // Reaches 0 from full opacity after four unconfirmed depth frames.
                wallAlpha = (wallAlpha - 0.25f).coerceAtLeast(0f)
            }
            // This method republishes only while a wall is confirmed or fading out; other inputs
            // rebuild the snapshot otherwise.
            if (wallConfirmed || wallAlpha > 0f) cachedSnapshot = buildSnapshotLocked()
        }
    }

    /**
     * Returns whichever snapshot the last mutation built; nothing is recomputed here.
     */
    fun snapshot(): BevSnapshot = synchronized(lock) { cachedSnapshot }

    private fun rebuildLutIfNeeded(thetaDeg: Float, imageH: Int) {
        // Pitch changes of 0.05° or less reuse the table unless height, focal length or image
        // height changed.
        val thetaDrift = lutTheta.isNaN() || abs(thetaDeg - lutTheta) > 0.05f
        if (!lutDirty && !thetaDrift && lutImgH == imageH) return
        lutTheta = thetaDeg
        lutImgH = imageH
        lutDirty = false
        val cy = imageH / 2f
        val thetaRad = Math.toRadians(thetaDeg.toDouble())
        for (i in 0 until LUT_N) {
            // Table index i covers image rows evenly from 0 to imageH - 1.
            val v = i / (LUT_N - 1f) * (imageH - 1f)
            val phi = atan((v - cy) / fx)
            // phi is the ray angle below the optical axis and thetaRad the pitch; their sum is the
            // ray angle below the horizon. For example, h = 0.5 m at 0.1 rad gives about 4.98 m.
            val ang = phi + thetaRad
            lut[i] = if (ang > MIN_GROUND_ANGLE_RAD) (camH / tan(ang)).toFloat() else -1f
        }
        // Falls back to the bottom row when 1 m is nearer than any visible ground, and to the
        // first ground row when 6 m is beyond it.
        bandNearV = rowOfDistance(1f, imageH).takeIf { it >= 0f } ?: (imageH - 1f)
        bandFarV = rowOfDistance(6f, imageH).takeIf { it >= 0f } ?: firstValidRow(imageH)
        if (bandFarV < 0f || bandNearV - bandFarV < 8f) {
            bandNearV = -1f
            bandFarV = -1f
        }
    }

    private fun distanceAtRow(vPx: Float, imageH: Int): Float {
        // Out-of-range rows are clamped and the index is truncated with no interpolation, so the
        // result can be -1 for rows above the ground band.
        val f = vPx.coerceIn(0f, (imageH - 1).toFloat()) / (imageH - 1f) * (LUT_N - 1)
        return lut[f.toInt().coerceIn(0, LUT_N - 1)]
    }

    /** 地面距离 → 图像行（线性插值），找不到返回 -1。 */
    private fun rowOfDistance(target: Float, imageH: Int): Float {
        for (i in 1 until LUT_N) {
            val d0 = lut[i - 1]
            val d1 = lut[i]
            // Distances decrease as the index moves down the image, so the first pair bracketing
            // the target is returned; for example, d0 = 4.2 and d1 = 3.8 with a 4 m target give t
            // = 0.5.
            if (d0 >= 0f && d1 >= 0f && d0 >= target && d1 <= target) {
                val t = if (d0 == d1) 0f else (d0 - target) / (d0 - d1)
                return (i - 1 + t) / (LUT_N - 1f) * (imageH - 1f)
            }
        }
        return -1f
    }

    /**
     * Returns the first table row that meets the ground, just below the usable horizon, as an
     * image row, or -1 when no row meets the ground.
     */
    private fun firstValidRow(imageH: Int): Float {
        for (i in 0 until LUT_N) {
            if (lut[i] > 0f) return i / (LUT_N - 1f) * (imageH - 1f)
        }
        return -1f
    }

    /**
     * Both boxes are in normalised model coordinates, so their scale matches without conversion.
     */
    private fun iouNorm(b: DetectorUtils.Companion.BoundingBox, t: Track): Float {
        val x1 = max(b.x1, t.lastBoxX1)
        val y1 = max(b.y1, t.lastBoxY1)
        val x2 = min(b.x2, t.lastBoxX2)
        val y2 = min(b.y2, t.lastBoxY2)
        val inter = max(0f, x2 - x1) * max(0f, y2 - y1)
        if (inter <= 0f) return 0f
        val a1 = (b.x2 - b.x1) * (b.y2 - b.y1)
        val a2 = (t.lastBoxX2 - t.lastBoxX1) * (t.lastBoxY2 - t.lastBoxY1)
        return inter / (a1 + a2 - inter)
    }

    /** 过原点最小二乘：d ≈ s·q。 */
    private fun leastSquaresScale(q: FloatArray, d: FloatArray, n: Int): Float {
        var sq = 0f
        var qd = 0f
        for (i in 0 until n) {
            sq += q[i] * q[i]
            qd += q[i] * d[i]
        }
        // Closed form Σqd / Σq²; for example, q = [0.5, 1] and d = [1, 2] give 2.5 / 1.25 = 2. A
        // near-zero Σq² returns 0, which callers treat as no fit.
        return if (sq < 1e-9f) 0f else qd / sq
    }

    /** 平面拟合：对 (σI − C) 幂迭代求协方差最小特征值方向作法向量；残差 RMS <0.2m 才算成功。 */
    private fun fitPlane(x: FloatArray, y: FloatArray, z: FloatArray, n: Int, out: FloatArray): Boolean {
        if (n < 16) return false
        var mx = 0f
        var my = 0f
        var mz = 0f
        for (i in 0 until n) {
            mx += x[i]
            my += y[i]
            mz += z[i]
        }
        mx /= n
        my /= n
        mz /= n
        var cxx = 0f
        var cyy = 0f
        var czz = 0f
        var cxy = 0f
        var cxz = 0f
        var cyz = 0f
        // Covariance sums are left unnormalised; scaling does not change eigenvectors, and sigma
        // is taken from the same sums.
        for (i in 0 until n) {
            val dx = x[i] - mx
            val dy = y[i] - my
            val dz = z[i] - mz
            cxx += dx * dx
            cyy += dy * dy
            czz += dz * dz
            cxy += dx * dy
            cxz += dx * dz
            cyz += dy * dz
        }
        val sigma = max(cxx, max(cyy, czz)) + 1e-6f
        // The starting vector is not axis-aligned, so it is unlikely to be orthogonal to the
        // wanted eigenvector.
        var vx = 1f
        var vy = 0.5f
        var vz = 0.25f
        for (iter in 0 until 16) {
            val nx = (sigma - cxx) * vx - cxy * vy - cxz * vz
            val ny = -cxy * vx + (sigma - cyy) * vy - cyz * vz
            val nz = -cxz * vx - cyz * vy + (sigma - czz) * vz
            val len = sqrt(nx * nx + ny * ny + nz * nz)
            // A vanishing iterate means the data gives no usable direction, and the fit fails.
            if (len < 1e-12f) return false
            vx = nx / len
            vy = ny / len
            vz = nz / len
        }
        // 法向量朝向相机一侧
        if (vx * mx + vy * my + vz * mz > 0f) {
            vx = -vx
            vy = -vy
            vz = -vz
        }
        out[0] = vx
        out[1] = vy
        out[2] = vz
        var rms = 0f
        // RMS of the point-to-plane distances; out has already been written even when this check
        // fails.
        for (i in 0 until n) {
            val r = (x[i] - mx) * vx + (y[i] - my) * vy + (z[i] - mz) * vz
            rms += r * r
        }
        return sqrt(rms / n) < 0.2f
    }

    private fun sectorMedianDepth(map: FloatArray, c0: Int, c1: Int, scale: Float): Float {
        val vals = ArrayList<Float>(96)
        val rFar = (bandFarV / frameImageH * DEPTH_N).toInt().coerceIn(0, DEPTH_N - 1)
        val rNear = (bandNearV / frameImageH * DEPTH_N).toInt().coerceIn(0, DEPTH_N - 1)
        val lo = min(rFar, rNear)
        val hi = max(rFar, rNear)
        for (r in 0 until 8) {
            val dy = (lo + (hi - lo) * r / 7f).toInt().coerceIn(lo, hi)
            for (dx in c0..c1 step 3) {
                val disp = map[dy * DEPTH_N + dx]
                if (disp > 1f) vals.add(scale / disp)
            }
        }
        if (vals.size < 16) return -1f
        vals.sort()
        return vals[vals.size / 2]
    }

    /** 是否有 YOLO 框中心落在前方扇区内。 */
    private fun yoloInSector(cx: Float, secHalfPx: Float): Boolean {
        // Only the horizontal centre is tested, against the boxes stored by the latest update and
        // mapped with the same letterbox scale.
        if (frameBoxes.isEmpty()) return false
        val k = min(frameModelInput.toFloat() / frameImageW, frameModelInput.toFloat() / frameImageH)
        for (b in frameBoxes) {
            val uC = b.cx * frameModelInput / k
            if (uC in (cx - secHalfPx)..(cx + secHalfPx)) return true
        }
        return false
    }

    /** 角度差归一到 [-180, 180)。 */
    private fun wrapDeg(d: Float): Float {
        // For example, 358 becomes -2, and -190 becomes 170.
        var x = (d + 180f) % 360f
        if (x < 0f) x += 360f
        return x - 180f
    }

    private fun rebuildScanGeometryLocked() {
        // Sorting by azimuth lets segments follow the sweep direction regardless of the order in
        // which points arrived.
        val sorted = scanPts.sortedBy { it.psiDeg }
        scanPointsCache = sorted.map {
            val psi = Math.toRadians(it.psiDeg.toDouble())
            // psi = 0 points straight ahead and psi = 90° to the right, because x = d·sin ψ and y
            // = d·cos ψ.
            ScanPoint((it.dM * sin(psi)).toFloat(), (it.dM * cos(psi)).toFloat(), it.lowP)
        }
        scanSpanDeg = if (sorted.size >= 2) sorted.last().psiDeg - sorted.first().psiDeg else 0f
        // 相邻点方位差 ≥8° 或距离差 ≥0.4m 时断段，≥4 点的段才保留
        val segs = ArrayList<List<ScanRaw>>(8)
        var cur = ArrayList<ScanRaw>(16)
        var prev: ScanRaw? = null
        for (p in sorted) {
            val q = prev
            if (q != null && (abs(p.psiDeg - q.psiDeg) >= 8f || abs(p.dM - q.dM) >= 0.4f)) {
                if (cur.size >= 4) segs.add(cur)
                cur = ArrayList(16)
            }
            cur.add(p)
            prev = p
        }
        if (cur.size >= 4) segs.add(cur)
        val out = ArrayList<ScanSegment>(segs.size * 2)
        // The bridging line joins the previous fitted segment's end to the next one's start when
        // the azimuth gap is 8–25°; segments rejected by fitScanLine do not move this end point.
        var lastEndX = 0f
        var lastEndY = 0f
        var lastEndPsi = 0f
        var haveLast = false
        for (seg in segs) {
            val fit = fitScanLine(seg) ?: continue
            if (haveLast) {
                val gap = seg.first().psiDeg - lastEndPsi
                if (gap in 8f..25f) out.add(ScanSegment(lastEndX, lastEndY, fit[0], fit[1], true))
            }
            out.add(ScanSegment(fit[0], fit[1], fit[2], fit[3], false))
            lastEndX = fit[2]
            lastEndY = fit[3]
            lastEndPsi = seg.last().psiDeg
            haveLast = true
        }
        scanSegmentsCache = out
    }

    /** 段内点主方向直线拟合，返回首尾点在直线上的投影 [x1, y1, x2, y2]；点集退化时返回 null。 */
    private fun fitScanLine(seg: List<ScanRaw>): FloatArray? {
        // Callers pass only segments of at least 4 points.
        val n = seg.size
        var mx = 0f
        var my = 0f
        val xs = FloatArray(n)
        val ys = FloatArray(n)
        for (i in 0 until n) {
            val psi = Math.toRadians(seg[i].psiDeg.toDouble())
            xs[i] = (seg[i].dM * sin(psi)).toFloat()
            ys[i] = (seg[i].dM * cos(psi)).toFloat()
            mx += xs[i]
            my += ys[i]
        }
        mx /= n
        my /= n
        var sxx = 0f
        var syy = 0f
        var sxy = 0f
        for (i in 0 until n) {
            val dx = xs[i] - mx
            val dy = ys[i] - my
            sxx += dx * dx
            syy += dy * dy
            sxy += dx * dy
        }
        // Points almost on top of each other (spread under 1e-4 m²) have no direction to fit.
        if (sxx + syy < 1e-4f) return null
        // Principal-axis angle; points along y = x give sxx = syy and sxy > 0, so θ = ½ · 90° =
        // 45°.
        val theta = atan2(2f * sxy, sxx - syy) * 0.5f
        val dirX = cos(theta)
        val dirY = sin(theta)
        // Projects a point onto the fitted line through the centroid along (dirX, dirY).
        fun projX(x: Float, y: Float): Float = mx + ((x - mx) * dirX + (y - my) * dirY) * dirX
        fun projY(x: Float, y: Float): Float = my + ((x - mx) * dirX + (y - my) * dirY) * dirY
        return floatArrayOf(
            projX(xs[0], ys[0]), projY(xs[0], ys[0]),
            projX(xs[n - 1], ys[n - 1]), projY(xs[n - 1], ys[n - 1]),
        )
    }

    private fun buildSnapshotLocked(): BevSnapshot {
        val objs = ArrayList<BevObject>(tracks.size)
        val resolver = labelResolver
        for (t in tracks) {
            // Tracks are shown only once matched at least once after creation (age ≥ 2), which
            // hides single-frame detections.
            if (t.age < 2) continue
            val k = min(frameModelInput.toFloat() / frameImageW, frameModelInput.toFloat() / frameImageH)
            val boxHpx = ((t.lastBoxY2 - t.lastBoxY1) * frameModelInput / k).coerceAtLeast(1f)
            // Pinhole height; for example, 4 m distance with a 400 px box and fx = 1000 gives 1.6
            // m.
            val hM = t.dist * boxHpx / fx
            objs.add(
                BevObject(
                    t.id, t.cls, resolver?.invoke(t.cls), t.x, t.y, t.vx, t.vy, hM,
                    t.cls == CLS_PERSON && hM !in 0.8f..2.4f,
                )
            )
        }
        // Slope is the negated pitch change from the baseline; for example, baseline 10° and θ 13°
        // give -3°.
        val slope = if (slopeBaseline.isNaN()) 0f else -(lastThetaEff - slopeBaseline)
        // Walls with alpha at or below 0.05 are omitted from the snapshot.
        val wall = if (wallAlpha > 0.05f) BevWall(wallDist, wallAlpha) else null
        // The attitude flag is raised when |θ| exceeds 45°, and the AF wall alpha is sampled at
        // build time.
        return BevSnapshot(
            lastThetaEff, slope, abs(lastThetaEff) > 45f, objs, wall, depthOkFlag,
            AttitudeTracker.mountOffset(), scanActiveFlag, scanPointsCache, scanSegmentsCache,
            scanPts.size, scanSpanDeg, latestYawDeg, if (scanStartYaw.isNaN()) 0f else scanStartYaw, afWallDm,
            afWallAlphaNow(System.nanoTime()),
        )
    }
}
