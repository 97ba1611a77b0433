/*
 * Integrates a top-down two-wheel vehicle from four directional inputs, one call per frame. step
 * keeps only the dominant input, debounces the brake and ramps the shared straight-line speed
 * kmRamp. It then picks a mode fx, sets both wheel speeds for that mode and advances heading and
 * position. Wheel values are in units of 0.1 km/h, converted to m/s through C_TO_MS. reset sets
 * the start pose and clears all ramp and brake state.
 */
package com.dalmelin.yolo.exam

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 俯视图自车仿真。fx：1 直行同速 / 3 原地差速转向 / 4 刹车 / 7 行进中差速转向。
 * 每步只取四个方向输入中最大的一个生效。
 */
class ExamSim {
    var heading = 0.0          // 航向角 deg
        private set
    var x = 0.0                // 位置 m
        private set
    var y = 0.0
        private set
    var wheelL = 0.0           // v4 百分点
        private set
    var wheelR = 0.0
        private set
    var kmRamp = 0.0           // 直行同速量 v4%，按 KM_STEP_PER_MS 爬升
        private set
    private var brkHoldMs = 0L
    var brakeOn = false
        private set
    var fx = 0                 // 1 直行同速 / 3 转向差速 / 4 刹车 / 7 速度差分转向
        private set

    /**
     * Example: both wheels at 80 give 80·0.02778 ≈ 2.22 m/s, and speedKmh gives 8.
     */
    val speedMs get() = (wheelL + wheelR) * 0.5 * ExamParams.C_TO_MS  // 中心线速 m/s
    val speedKmh get() = (wheelL + wheelR) * 0.5 * 0.1
    val km: Int get() = kmRamp.toInt()

    /**
     * Returns input id's value only when it is the strictly positive maximum, and ties go to the
     * earlier of up, down, left, right. For example, up 50 with down 50 yields 50 for id 1 and 0
     * for id 2.
     */
    fun dominantVal(id: Int, up: Int, down: Int, left: Int, right: Int): Int {
        var maxV = up
        var dom = 1
        if (down > maxV) { maxV = down; dom = 2 }
        if (left > maxV) { maxV = left; dom = 3 }
        if (right > maxV) { maxV = right; dom = 4 }
        return if (maxV <= 0 || id != dom) 0 else maxV
    }

    fun step(up: Int, down: Int, left: Int, right: Int, dtMs: Long) {
        // Caps one step at 100 ms and turns negative values into 0.
        val dt = dtMs.coerceIn(0, 100)
        val dUp = dominantVal(1, up, down, left, right)
        val dDn = dominantVal(2, up, down, left, right)
        val dLt = dominantVal(3, up, down, left, right)
        val dRt = dominantVal(4, up, down, left, right)
        // 刹车消抖：下段 >30 累计 >=100ms 才刹车
        if (dDn > ExamParams.BRAKE_THRESH) {
            // Adds only while below 100, so the counter stops just past it. With 16 ms frames it
            // reaches 112 on the seventh frame and the brake engages, and any frame without a
            // strong down press resets it.
            if (brkHoldMs < ExamParams.BRAKE_DEBOUNCE_MS) brkHoldMs += dt
        } else brkHoldMs = 0
        brakeOn = brkHoldMs >= ExamParams.BRAKE_DEBOUNCE_MS

        // The ramp rises 80/7000 per ms, so 0 to 80 takes 7 s, or about 1.14 per capped step. With
        // neither brake nor up pressed, kmRamp is left unchanged, so releasing keeps the speed.
        if (brakeOn) kmRamp = 0.0
        else if (dUp > 0) kmRamp = min(ExamParams.V4_C_MAX, kmRamp + dt * ExamParams.KM_STEP_PER_MS)
        if (kmRamp > 79.999999) kmRamp = ExamParams.V4_C_MAX   // 接近上限时取整到上限

        fx = when {
            brakeOn -> 4                                          // 刹车
            dUp > 0 -> 1                                          // accel 同速直行
            // km truncates kmRamp, so a ramp below 1 counts as stopped.
            dLt > 0 || dRt > 0 -> if (km > 0) 7 else 3            // 有速度差速转向，否则原地转向
            else -> if (km > 0) 1 else 0                          // 松油门不转：有速度保持直行，否则停
        }
        val dtSec = dt / 1000.0
        var omega = 0.0
        when (fx) {
            4 -> { wheelL = 0.0; wheelR = 0.0 }                                 // 刹车：两轮停
            1 -> { wheelL = kmRamp; wheelR = kmRamp; omega = 0.0 }              // fx1 accel 直行
            3 -> {                                                              // fx3 原地转向 c=(lr*3+10)/20
                val lr = maxOf(dLt, dRt)
                // Example lr 50: c = (150+10)/20 = 8, giving 24 deg/s; c reaches the cap of 15
                // once lr is about 97.
                val c = min(ExamParams.PIVOT_C_CAP, (ExamParams.PIVOT_C_NUM * lr + ExamParams.PIVOT_C_ADD) / ExamParams.PIVOT_C_DEN)
                val degS = ExamParams.PIVOT_DEG_PER_C * c
                omega = Math.toRadians(if (dLt >= dRt) degS else -degS)  // 左转 omega 为正，右轮正转
                // The wheels turn opposite at equal size, so the centre speed is zero and only the
                // heading changes; at 24 deg/s each wheel is about ±3.77.
                wheelL = -omega * (ExamParams.W_TRACK / 2) / ExamParams.C_TO_MS
                wheelR = omega * (ExamParams.W_TRACK / 2) / ExamParams.C_TO_MS
            }
            7 -> {                                                              // fx7 速度差
                val lr = maxOf(dLt, dRt)
                // Example, left at lr 50 with kmRamp 80: base 51.43, diff 0.175, outer 60.43 on
                // the right, inner 42.43 on the left, so omega = 18·0.02778/0.5 = 1.0 rad/s.
                val base = kmRamp * ExamParams.STEER_BASE_NUM / (lr + 90.0)
                val diff = lr * ExamParams.STEER_DIFF_GAIN / 100.0
                val outer = min(ExamParams.WHEEL_CAP_C, base * (1 + diff))
                val inner = max(0.0, base * (1 - diff))
                if (dLt >= dRt) { wheelR = outer; wheelL = inner } else { wheelL = outer; wheelR = inner }
                omega = (wheelR - wheelL) * ExamParams.C_TO_MS / ExamParams.W_TRACK
            }
            else -> { wheelL = 0.0; wheelR = 0.0 }
        }

        // Heading is updated first, so the move uses the new heading. Heading 0 points along +x,
        // and positive omega turns toward +y.
        heading += Math.toDegrees(omega) * dtSec
        val v = (wheelL + wheelR) * 0.5 * ExamParams.C_TO_MS
        val rad = Math.toRadians(heading)
        x += cos(rad) * v * dtSec
        y += sin(rad) * v * dtSec
    }

    fun reset(startX: Double, startY: Double, startHeadingDeg: Double) {
        kmRamp = 0.0; brkHoldMs = 0; brakeOn = false; fx = 0; wheelL = 0.0; wheelR = 0.0
        x = startX; y = startY; heading = startHeadingDeg
    }
}
