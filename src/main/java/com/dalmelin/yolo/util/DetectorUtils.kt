package com.dalmelin.yolo.util

/**
 * YOLOv8 输出解码：[1, 4+nc, N] 按通道优先排列（value(ch, i) = array[ch·N + i]），
 * 前 4 个通道为 cx, cy, w, h，其余为各类别得分。坐标归一化到模型输入画布（0..1）。
 */
class DetectorUtils {

    companion object {
        private const val CONFIDENCE_THRESHOLD = 0.3f
        private const val IOU_THRESHOLD = 0.5f

        /** 归一化检测框：x1..y2 为左上/右下，cx 为中心横坐标，cnf 置信度，cls 类别号（COCO 顺序）。 */
        class BoundingBox(
            val x1: Float, val y1: Float, val x2: Float, val y2: Float,
            val cx: Float, val cnf: Float, val cls: Int,
        )

        /**
         * numElements = N（640 输入为 8400，480 为 4725）。坐标若是模型像素（>2）则除以 inputWidth。
         * 每个锚点取最高类别得分，超过阈值的保留，再按类别做 NMS；没有框时返回 null。
         */
        fun boundingBox(array: FloatArray, numElements: Int, inputWidth: Int): List<BoundingBox>? {
            if (numElements <= 0) return null
            val nc = array.size / numElements - 4
            if (nc <= 0) return null
            // 导出时已归一化的模型坐标全在 0..1 附近，像素坐标则远大于 1
            var maxCoord = 0f
            for (i in 0 until 4 * numElements) if (array[i] > maxCoord) maxCoord = array[i]
            val norm = if (maxCoord > 2f) inputWidth.toFloat() else 1f
            val found = ArrayList<BoundingBox>()
            for (i in 0 until numElements) {
                var best = -1f
                var cls = -1
                for (c in 0 until nc) {
                    val v = array[(4 + c) * numElements + i]
                    if (v > best) { best = v; cls = c }
                }
                if (best < CONFIDENCE_THRESHOLD) continue
                val cx = array[i] / norm
                val cy = array[numElements + i] / norm
                val w = array[2 * numElements + i] / norm
                val h = array[3 * numElements + i] / norm
                val x1 = (cx - w / 2f).coerceIn(0f, 1f)
                val y1 = (cy - h / 2f).coerceIn(0f, 1f)
                val x2 = (cx + w / 2f).coerceIn(0f, 1f)
                val y2 = (cy + h / 2f).coerceIn(0f, 1f)
                if (x2 <= x1 || y2 <= y1) continue
                found.add(BoundingBox(x1, y1, x2, y2, cx, best, cls))
            }
            if (found.isEmpty()) return null
            return nms(found)
        }

        /** 同类框按置信度从高到低贪心保留，IoU 超过阈值的低分框丢弃。 */
        private fun nms(boxes: List<BoundingBox>): List<BoundingBox> {
            val sorted = boxes.sortedByDescending { it.cnf }
            val kept = ArrayList<BoundingBox>()
            for (b in sorted) {
                if (kept.none { it.cls == b.cls && iou(it, b) > IOU_THRESHOLD }) kept.add(b)
            }
            return kept
        }

        private fun iou(a: BoundingBox, b: BoundingBox): Float {
            val w = minOf(a.x2, b.x2) - maxOf(a.x1, b.x1)
            val h = minOf(a.y2, b.y2) - maxOf(a.y1, b.y1)
            if (w <= 0f || h <= 0f) return 0f
            val inter = w * h
            return inter / ((a.x2 - a.x1) * (a.y2 - a.y1) + (b.x2 - b.x1) * (b.y2 - b.y1) - inter)
        }
    }
}
