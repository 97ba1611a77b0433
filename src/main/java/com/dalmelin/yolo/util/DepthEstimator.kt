/*
 * Runs a monocular depth ONNX model on a 256x256 RGB frame and reads the inverse-depth map it
 * returns in three ways. estimate turns a bitmap into a normalized CHW tensor and returns the flat
 * SIZE*SIZE output. analyzeRoad and roadMask both take that map: the first flags a near drop-off
 * by per-row column votes, the second traces continuous depth up each column into a walkable mask.
 * roadCenterLine reads that mask, and close releases the session shared by all estimate calls.
 */
package com.dalmelin.yolo.util

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import java.nio.FloatBuffer
import kotlin.math.abs

/**
 * 单目深度估计（ONNX）：由 256x256 输入得到逆深度图（近大远小），
 * 并据此分析前方路面有没有坑/地沟/台阶。只产出信号。
 */
class DepthEstimator(modelBytes: ByteArray) {

    private val env = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val inputName: String

    init {
        val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
        session = env.createSession(modelBytes, opts)
        // The first declared input name is used for every run.
        inputName = session.inputNames.first()
    }

    /** 返回 256x256 逆深度图；失败返回 null */
    fun estimate(bitmap: Bitmap): FloatArray? {
        return try {
            val scaled = if (bitmap.width == SIZE && bitmap.height == SIZE) bitmap
            else Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true)
            val px = IntArray(SIZE * SIZE)
            scaled.getPixels(px, 0, SIZE, 0, 0, SIZE, SIZE)
            // Only the temporary scaled copy is recycled; the caller's bitmap is left untouched.
            if (scaled !== bitmap) scaled.recycle()

            // CHW + ImageNet 归一化
            val buf = FloatBuffer.allocate(3 * SIZE * SIZE)
            // Channel c shifts by 16, 8, 0 bits, so c=0 is red, 1 green, 2 blue, matching MEAN/STD
            // order; a red byte of 255 gives (1-0.485)/0.229 ≈ 2.25.
            for (c in 0..2) {
                val mean = MEAN[c]; val std = STD[c]
                for (p in px) {
                    val v = ((p shr (16 - 8 * c)) and 0xFF) / 255f
                    buf.put((v - mean) / std)
                }
            }
            // The puts advanced the position to the end, so rewind lets the tensor read from index
            // 0.
            buf.rewind()
            OnnxTensor.createTensor(env, buf, longArrayOf(1, 3, SIZE.toLong(), SIZE.toLong()))
                .use { input ->
                    session.run(mapOf(inputName to input)).use { result ->
                        val t = result.get(0) as OnnxTensor
                        val raw = t.floatBuffer
                        val out = FloatArray(SIZE * SIZE)
                        // If the output holds fewer than SIZE*SIZE floats, get throws, and the
                        // catch turns that into null.
                        raw.get(out)
                        out
                    }
                }
        } catch (e: Exception) {
            null
        }
    }

    fun close() {
        runCatching { session.close() }
    }

    /**
     * 前向路面安全分析的结果：[analyzeRoad] 在逆深度图上把「坑/陡降/断崖」视为逆深度在近处的
     * 突变（相对变化超过阈值）。沿列往远处扫，取**最靠近的一个高置信断崖**：
     * depthScale>0 时用它换算距离（超出 0.3..30 则为 null），否则距离为 null。
     * 只有某行被至少 MIN_VOTES 列同时判为断崖才报警（抗噪）。
     */
    data class RoadStatus(val hazard: Boolean, val distance: Float?)

    /**
     * Scans columns 96..159 from row 250 up to 132 in steps of 2, comparing each row with the one
     * 4 rows farther; near 10 and far 7.5 gives 0.25 > 0.2, a break. Once lastRow is set, later r
     * is smaller, so r - lastRow > 10 fails and each column votes at most once, at its nearest
     * break.
     */
    fun analyzeRoad(map: FloatArray, depthScale: Float): RoadStatus {
        val voteByRow = HashMap<Int, Int>()
        for (col in ROAD_COL_START until ROAD_COL_END) {
            var lastRow = -99
            var r = ROAD_ROW_NEAR
            while (r >= ROAD_ROW_FAR) {
                val near = map[r * SIZE + col]
                val far = map[(r - 4) * SIZE + col]
                if (near > 1f && abs(far - near) / near > BREAK_GRADIENT && r - lastRow > 10) {
                    voteByRow[r] = (voteByRow[r] ?: 0) + 1
                    lastRow = r
                }
                r -= 2
            }
        }
        // 最靠近（行号最大）且得到足够票数的断崖行
        val breakRow = voteByRow.filter { it.value >= MIN_VOTES }
            .maxByOrNull { it.key }?.key ?: return RoadStatus(false, null)
        val center = map[breakRow * SIZE + 128]
        /**
         * Distance reads column 128 of the break row, e.g. scale 20 over inverse depth 10 gives
         * 2.0; a non-positive scale or a result outside 0.3..30 keeps hazard true with a null
         * distance.
         */
        val dist = if (depthScale > 0f && center > 1f) depthScale / center else null
        return RoadStatus(true, dist.takeIf { it != null && it in 0.3f..30f })
    }

    /**
     * 从视差图提取可通行路面掩码：逆深度沿每列「从画面底部向上」追踪，
     * 深度连续的部分归为路面。断崖/坑/台阶处深度突变，追踪就在那里停止。
     * 返回 256x256 布尔掩码：每列从连通路面的上沿填到画面底。
     */
    fun roadMask(map: FloatArray): BooleanArray {
        val mask = BooleanArray(SIZE * SIZE)
        // 沿每列向上追踪，得到该列「连通路面」的最上沿行
        val topOf = IntArray(SIZE) { SIZE - 1 }
        for (c in 0 until SIZE) {
            // Starts at row 252 and climbs 2 rows per step while each row stays within 14% of the
            // row 2 below; top stays 255 if the first step fails, and the climb stops at row 114.
            var r = SIZE - 4
            var top = SIZE - 1
            while (r > 112) {
                val below = map[(r + 2) * SIZE + c]
                val here = map[r * SIZE + c]
                // 连续：下方>1 且相对梯度不超过 CLIMB_GRADIENT
                val climb = !(below <= 1f || abs(here - below) / below > CLIMB_GRADIENT)
                if (climb) { top = r; r -= 2 } else break
            }
            topOf[c] = top
        }
        // 取 c-3、c、c+3 三列上沿的中位数做平滑，消除离散的断裂
        for (c in 0 until SIZE) {
            // Edge columns clamp to 0 or 255; tops 200, 140, 198 give a median of 198, so one
            // outlier column is overridden.
            val triple = intArrayOf(topOf[maxOf(c-3,0)], topOf[c], topOf[minOf(c+3,SIZE-1)])
            val smoothTop = triple.sorted()[1]
            for (r in smoothTop until SIZE) mask[r * SIZE + c] = true
        }
        // 底部两行无条件涂满
        for (c in 0 until SIZE) { mask[255*SIZE+c] = true; mask[254*SIZE+c] = true }
        return mask
    }

    /**
     * 路中心线：在几行固定行上取最长连续可通行段，
     * 输出 [行, 中心列, 可通行半宽像素]；段长不足 24 的行跳过。
     */
    fun roadCenterLine(mask: BooleanArray): ArrayList<FloatArray> {
        val out = ArrayList<FloatArray>()
        // Rows run near to far; rows whose best run is under 24 are skipped, so the list holds 0
        // to 5 entries.
        for (r in listOf(220, 200, 180, 160, 145)) {
            // 在这行中找最长连续可通行段
            var bestStart = -1; var bestLen = 0; var curStart = -1
            for (c in 0 until SIZE) {
                if (mask[r*SIZE+c]) {
                    if (curStart<0) curStart=c
                } else { if (curStart>=0 && c-curStart>bestLen){ bestStart=curStart; bestLen=c-curStart }; curStart=-1 }
            }
            // Closes a run that reaches the right edge; strict > keeps the earlier of two equal
            // runs.
            if (curStart>=0 && SIZE-curStart>bestLen){ bestStart=curStart; bestLen=SIZE-curStart }
            if (bestLen<24) continue
            // A run over columns 40..103 has length 64, giving centre 72 and half-width 32.
            val cx = bestStart + bestLen /2f   // 区间中点
            val halfW = bestLen/2f
            out.add(floatArrayOf(r.toFloat(), cx, halfW))
        }
        return out
    }

    companion object {
        const val SIZE = 256

        private val MEAN = floatArrayOf(0.485f, 0.456f, 0.406f)
        private val STD = floatArrayOf(0.229f, 0.224f, 0.225f)

        /**
         * Columns 96..159 are the 64 columns centred on column 128.
         */
        private const val ROAD_COL_START = 96
        private const val ROAD_COL_END = 160
        private const val ROAD_ROW_NEAR = 250
        private const val ROAD_ROW_FAR = 132
        private const val BREAK_GRADIENT = 0.2f     // 逆深度相隔 4 行的相对变化 >20% = 断崖
        private const val MIN_VOTES = 12            // 至少这么多列在同一行报断崖才算（抗噪）
        /** 连通路面：向上每步的相对梯度阈值，超过即停止追踪 */
        private const val CLIMB_GRADIENT = 0.14f
    }
}
