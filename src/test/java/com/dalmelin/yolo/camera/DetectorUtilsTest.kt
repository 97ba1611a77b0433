package com.dalmelin.yolo.camera

import com.dalmelin.yolo.util.DetectorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DetectorUtilsTest {
    /** A [1, 4+nc, n] output, channel-major; each anchor is (index, cx, cy, w, h, scores...). */
    private fun output(n: Int, nc: Int, vararg anchors: FloatArray) = FloatArray((4 + nc) * n).also { o ->
        for (a in anchors) for (ch in 0 until 4 + nc) o[ch * n + a[0].toInt()] = a[1 + ch]
    }

    private fun DetectorUtils.Companion.BoundingBox.values() =
        listOf(x1, y1, x2, y2, cx, cnf).map { Math.round(it * 1000) / 1000f }

    @Test
    fun decodesBestClassOfStrongAnchorsToNormalisedCorners() {
        // pixel coordinates (any > 2) are divided by the input width; a weak anchor (< 0.3) is dropped
        val px = output(4, 3, floatArrayOf(1f, 320f, 160f, 64f, 128f, 0.1f, 0.2f, 0.8f),
            floatArrayOf(3f, 630f, 600f, 40f, 100f, 0.9f, 0f, 0f), floatArrayOf(2f, 100f, 100f, 50f, 50f, 0.29f, 0f, 0f))
        val boxes = DetectorUtils.boundingBox(px, 4, 640)!!
        assertEquals(listOf(0, 2), boxes.map { it.cls })
        assertEquals(listOf(0.45f, 0.15f, 0.55f, 0.35f, 0.5f, 0.8f), boxes[1].values())
        // a box over the canvas edge is clipped to it
        assertEquals(1f, boxes[0].x2)
        // normalised coordinates are taken as they are
        val norm = output(2, 1, floatArrayOf(1f, 0.5f, 0.25f, 0.1f, 0.2f, 0.6f))
        assertEquals(listOf(0.45f, 0.15f, 0.55f, 0.35f, 0.5f, 0.6f), DetectorUtils.boundingBox(norm, 2, 640)!!.single().values())
        assertNull(DetectorUtils.boundingBox(output(2, 1, floatArrayOf(0f, 0.5f, 0.5f, 0.1f, 0.1f, 0.2f)), 2, 640))
    }

    @Test
    fun nmsKeepsTheBestOfOverlappingBoxesOfOneClass() {
        val out = output(5, 2,
            floatArrayOf(0f, 0.5f, 0.5f, 0.2f, 0.4f, 0.9f, 0f),   // person
            floatArrayOf(1f, 0.51f, 0.5f, 0.2f, 0.4f, 0.6f, 0f),  // same person again, weaker: dropped
            floatArrayOf(2f, 0.5f, 0.5f, 0.2f, 0.4f, 0f, 0.5f),   // another class at the same place: kept
            floatArrayOf(3f, 0.58f, 0.5f, 0.2f, 0.4f, 0.7f, 0f),  // person overlapping with IoU 0.43: kept
            floatArrayOf(4f, 0.1f, 0.1f, 0.1f, 0.1f, 0.4f, 0f))   // far away: kept
        assertEquals(listOf(0.9f, 0.7f, 0.5f, 0.4f), DetectorUtils.boundingBox(out, 5, 640)!!.map { it.cnf })
    }
}
