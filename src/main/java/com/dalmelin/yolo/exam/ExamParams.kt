package com.dalmelin.yolo.exam

/**
 * 考试练习模式的仿真参数。
 */
object ExamParams {
    const val W_TRACK = 0.5        // 轮距 m
    const val V4_C_MAX = 80.0      // 加速梯封顶 v4 百分点
    /**
     * 80 / 7000 ≈ 0.01143 per ms, so kmRamp climbs from 0 to 80 in 7000 ms.
     */
    const val KM_STEP_PER_MS = V4_C_MAX / 7000.0   // 80 km/h / 7 s
    /**
     * 0.1 × 5 / 18 ≈ 0.02778. For example, 80 gives 8 km/h, which is about 2.22 m/s.
     */
    const val C_TO_MS = 0.1 * 5.0 / 18.0       // v4 %·0.1km/h -> m/s：km/h -> m/s (×5/18)
    const val WHEEL_CAP_C = 90.0   // 转向外侧轮上限
    const val BRAKE_THRESH = 30    // 下段刹车阈值
    const val BRAKE_DEBOUNCE_MS = 100L   // 刹车消抖时长(毫秒)

    // 差速转向公式：base = km*90 / (lr+90)；左转右轮快，右转左轮快
    const val PIVOT_DEG_PER_C = 3.0
    const val PIVOT_C_NUM = 3.0
    const val PIVOT_C_DEN = 20.0
    const val PIVOT_C_ADD = 10.0
    const val PIVOT_C_CAP = 15.0
    const val STEER_BASE_NUM = 90.0
    const val STEER_DIFF_GAIN = 0.35
    const val RMP_BHI1_SEC = 7.0

    const val EGO_LEN = 1.35            // 俯视图自车车身长 m
    const val EGO_W = 0.75              // 俯视图自车车身宽 m
}
