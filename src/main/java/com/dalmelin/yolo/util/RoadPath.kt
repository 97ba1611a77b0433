/*
 * Turns a walkable mask into a path description whose five arrays share one index. fromMask scans
 * rows from near to far, following one walkable segment per row inside a window around the
 * previous row's segment. It then denoises the edges, resamples them to ANCHORS rows normalized by
 * mask size, and can add a per-row distance from a square depth map. blend merges each new path
 * into the previous frame's path so the result changes smoothly from frame to frame.
 */
package com.dalmelin.yolo.util

/**
 * 易行路径（分割 drivable mask → 近到远各行的左右边界 + 中心 + 各点距离）。
 *
 * 每次推理用 fromMask 从当帧 mask 提取；跨帧用 [blend] 对各行坐标做指数平滑。
 * 中心为左右边界中点，自然跟随弯度。
 *
 * 所有坐标为按 mask 宽高归一化的坐标。
 */
class RoadPath(
    val ny: FloatArray,    // 各行高度，1=底(近) 0=顶(远)，降序近→远
    val nl: FloatArray,    // 各行左边界（可行走左缘）
    val nr: FloatArray,    // 各行右边界（可行走右缘）
    val nx: FloatArray,    // 各行中心（=左右中点）
    val dist: FloatArray,  // 各行距离(m)，0 未知
) {
    val size: Int get() = ny.size

    companion object {
        /**
         * Every path from fromMask has exactly this many rows, so blend's size check passes
         * between any two of them.
         */
        const val ANCHORS = 24 // 重采样到固定行数，跨帧插值稳定

        /** 跨帧指数平滑：keepOld 为旧值权重；旧路径缺失或行数不符时直接用新路径，距离总取新值 */
        fun blend(old: RoadPath?, new: RoadPath, keepOld: Float): RoadPath {
            if (old == null || old.size != new.size || old.size == 0) return new
            // Linear per element, e.g. keepOld=0.7 with old 0.40 and new 0.50 gives 0.43; because
            // it is linear, the blended nx still equals the midpoint of the blended nl and nr.
            fun mix(a: FloatArray, b: FloatArray) = FloatArray(a.size) { i -> a[i] * keepOld + b[i] * (1f - keepOld) }
            return RoadPath(mix(old.ny, new.ny), mix(old.nl, new.nl), mix(old.nr, new.nr), mix(old.nx, new.nx), new.dist)
        }

        /**
         * mask: 可行走像素(maskW×maskH 行主序)。
         * 提取：自底向上，每行在上一行所选段附近的窗口内找最长可行走连续段(宽≥行宽6%)，
         * 连续 3 行找不到即停；少于 4 行返回 null。
         * 左右边界去噪后重采样到 ANCHORS 行；depthMap 取各行左右边界间深度中位 → 距离。
         */
        fun fromMask(
            mask: BooleanArray,
            maskW: Int,
            maskH: Int,
            depthMap: FloatArray?,
            depthScale: Float,
            depthSize: Int = 256,
        ): RoadPath? {
            val rYs = ArrayList<Int>(); val lefts = ArrayList<Float>(); val rights = ArrayList<Float>()
            // With the centre and half-width both at half the row, the first window spans the
            // whole row.
            var prevCenter = maskW / 2f
            var prevHalf = maskW / 2f
            var misses = 0
            val minW = maskW * 0.06f                // 最窄可接受段：行宽 6%
            // maskH=160 gives a step of 3, and any height under 96 gives 2; scanning starts one
            // row above the bottom and stops at 10% of the height from the top.
            val step = maxOf(2, maskH / 48)
            var y = maskH - 2                       // 底(近)→顶(远)
            while (y >= maskH * 0.10f) {
                // 窗口 = 上一行所选段左右各放宽 18% 行宽，只在窗口内找最长连续段
                var bestLen = 0; var bestL = -1; var runL = -1
                val winL = maxOf(0, (prevCenter - prevHalf - maskW * 0.18f).toInt())
                val winR = minOf(maskW - 1, (prevCenter + prevHalf + maskW * 0.18f).toInt())
                // A run spans from runL up to but not including the first false pixel x, so its
                // length is x-runL; the strict > keeps the leftmost of equally long runs.
                for (x in winL..winR) {
                    if (mask[y * maskW + x]) {
                        if (runL < 0) runL = x
                    } else if (runL >= 0) {
                        if (x - runL > bestLen) { bestLen = x - runL; bestL = runL }
                        runL = -1
                    }
                }
                // A run still open at the window's end includes winR itself, hence the +1.
                if (runL >= 0 && winR - runL + 1 > bestLen) { bestLen = winR - runL + 1; bestL = runL }
                if (bestL >= 0 && bestLen >= minW) {
                    misses = 0
                    // The stored right edge is one past the last walkable pixel; rYs grows in
                    // descending y, so from near to far.
                    rYs.add(y); lefts.add(bestL.toFloat()); rights.add((bestL + bestLen).toFloat())
                    // The next row's window is built from this segment, so the search follows the
                    // path as it curves or narrows.
                    prevCenter = bestL + bestLen / 2f
                    prevHalf = bestLen / 2f
                } else if (++misses >= 3) break     // 连续 3 行找不到即视为尽头
                y -= step
            }
            if (rYs.size < 4) return null
            // 左右边界先中值去 spike，再移动均值平滑
            val ls = smooth5(medianFilter3(lefts.toFloatArray()))
            val rs = smooth5(medianFilter3(rights.toFloatArray()))
            val n = rYs.size
            val rowY = FloatArray(ANCHORS); val anchorLefts = FloatArray(ANCHORS); val anchorRights = FloatArray(ANCHORS); val ctr = FloatArray(ANCHORS)
            for (i in 0 until ANCHORS) {
                // Fractional index into the collected rows: with n=10, i=12 gives t≈4.70, mixing
                // rows 4 and 5 at weight 0.70; i=23 gives t=9, and i1 is clamped so the last row
                // is reused.
                val t = i * (n - 1) / (ANCHORS - 1f)   // 均匀重采样到 ANCHORS 行
                val i0 = t.toInt()
                val i1 = minOf(i0 + 1, n - 1)
                val f = t - i0
                // y is a row index divided by maskH, so the nearest anchor lands slightly under 1.
                rowY[i] = lerp(rYs[i0].toFloat(), rYs[i1].toFloat(), f) / maskH
                anchorLefts[i] = lerp(ls[i0], ls[i1], f) / maskW
                anchorRights[i] = lerp(rs[i0], rs[i1], f) / maskW
                ctr[i] = (anchorLefts[i] + anchorRights[i]) / 2f   // 引导线=左右边界中点(贴合弯道)
            }
            // 比例尺：每个锚点行 -> 深度图同行，取左右边界之间有效深度(>1)的中位，距离=scale/depth，
            // 只保留 0.5~80m 的结果。
            val ldist = FloatArray(ANCHORS)
            if (depthMap != null && depthScale > 0f && depthSize > 0) {
                val buf = FloatArray(depthSize)
                for (i in 0 until ANCHORS) {
                    // Normalized mask coordinates map onto a depthSize×depthSize row-major grid,
                    // so depthMap needs at least depthSize² values.
                    val py = (rowY[i] * (depthSize - 1)).toInt().coerceIn(0, depthSize - 1)
                    val px0 = (anchorLefts[i] * (depthSize - 1)).toInt().coerceIn(0, depthSize - 1)
                    val px1 = (anchorRights[i] * (depthSize - 1)).toInt().coerceIn(0, depthSize - 1)
                    // A segment that collapses to one depth column or less leaves that row's
                    // distance at 0.
                    if (px1 <= px0) continue
                    var cnt = 0
                    for (px in px0..px1) { val dv = depthMap[py * depthSize + px]; if (dv > 1f) buf[cnt++] = dv }
                    if (cnt == 0) continue
                    // Only the first cnt slots are sorted; buf[cnt/2] is the median, taking the
                    // upper middle value when cnt is even.
                    buf.sort(0, cnt)
                    // Distance is inverse to the sampled value: scale 100 with median 20 gives 5
                    // m.
                    val d = depthScale / buf[cnt / 2]
                    if (d in 0.5f..80f) ldist[i] = d
                }
            }
            return RoadPath(rowY, anchorLefts, anchorRights, ctr, ldist)
        }

        /** 中值滤波 k=3：去掉单点 spike，保留持续变化（弯道/分叉方向变更）。 */
        private fun medianFilter3(a: FloatArray): FloatArray {
            // Arrays shorter than three are returned as the same instance.
            if (a.size < 3) return a
            val out = FloatArray(a.size)
            for (i in a.indices) {
                // Each end stands in for its own missing neighbour, so the first and last values
                // always pass through unchanged.
                val p = a[maxOf(i - 1, 0)]; val q = a[i]; val r = a[minOf(i + 1, a.size - 1)]
                // Median of three without sorting: p=1, q=9, r=2 gives max(1, min(9, 2)) = 2,
                // which removes the spike 9.
                out[i] = maxOf(minOf(p, q), minOf(maxOf(p, q), r))
            }
            return out
        }

        /** 窗口 5 移动均值：让弯线平滑（每点 = 周围 ±2 个点的平均）。 */
        private fun smooth5(a: FloatArray): FloatArray {
            if (a.size < 5) return a
            val out = FloatArray(a.size)
            for (i in a.indices) {
                var sum = 0f; var n = 0
                for (j in -2..2) {
                    val k = i + j
                    if (k in a.indices) { sum += a[k]; n++ }
                }
                // Near the ends fewer neighbours exist, so the first and last points average three
                // values and the points next to them average four.
                out[i] = sum / n
            }
            return out
        }

        private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
    }
}
