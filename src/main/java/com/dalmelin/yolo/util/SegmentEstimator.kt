/*
 * Runs a segmentation ONNX model on a camera bitmap and reduces its class scores to a walkable
 * mask. infer orients and scales the bitmap and packs it into a normalized planar RGB tensor. It
 * then runs the session, which is created once in init and reused, and argmax turns the logits
 * into class bytes. drivableUpright maps those bytes to booleans and undoes infer's rotation for
 * portrait input.
 */
package com.dalmelin.yolo.util

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.graphics.Matrix
import java.nio.FloatBuffer

/**
 * Cityscapes 19 类语义分割。
 * 输入 NCHW float32 1×3×360×640（按 ImageNet 均值/方差归一化），
 * 输出 19×90×160 logits，在本地 argmax 得到 90×160 类别图。
 * 路面用 id=0 (road) + id=1 (sidewalk)；障碍/参照用 car/person/sky/terrain/vegetation id=13/11/10/9/8。
 */
class SegmentEstimator(modelBytes: ByteArray) {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val inputName: String

    init {
        // 推理线程数限为 2
        val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
        session = env.createSession(modelBytes, opts)
        inputName = session.inputNames.iterator().next()
    }

    /** 竖屏输入先旋转 90° 成横向，再缩放到 640×360。返回 90×160 行主序类别 0..18；失败返回 null */
    fun infer(bitmap: Bitmap): ByteArray? = try {
        // Portrait frames are turned 90° clockwise, so the width becomes the longer side before
        // scaling.
        val oriented = if (bitmap.width < bitmap.height) {
            val w = bitmap.width; val h = bitmap.height
            val rot = Matrix().apply { postRotate(90f) }
            Bitmap.createBitmap(bitmap, 0, 0, w, h, rot, true)
        } else bitmap
        val resized = Bitmap.createScaledBitmap(oriented, W, H, true)
        // Intermediate bitmaps are recycled only when they are neither the caller's bitmap nor the
        // one still in use, since createScaledBitmap can return its input unchanged.
        if (oriented !== resized && oriented !== bitmap) oriented.recycle()
        val pixels = IntArray(W * H)
        resized.getPixels(pixels, 0, W, 0, 0, W, H)
        if (resized !== bitmap) resized.recycle()
        val plane = W * H
        val fb = FloatBuffer.allocate(3 * plane)
        for (c in 0..2) {
            val m = MEAN[c]; val s = STD[c]
            // Pixels are packed ARGB ints, so shifts of 16, 8 and 0 give red, green and blue,
            // filling three consecutive planes; a red byte of 255 becomes (1−0.485)/0.229 ≈ 2.25.
            val shift = when (c) { 0 -> 16; 1 -> 8; else -> 0 }
            for (p in pixels) {
                val v = ((p shr shift) and 0xFF) / 255f
                fb.put((v - m) / s)
            }
        }
        // put moved the position to the end, and rewinding lets the tensor read from the start.
        fb.rewind()
        // use closes both the tensor and the result; any exception here or in bitmap handling is
        // caught below and yields null.
        OnnxTensor.createTensor(env, fb, longArrayOf(1L, 3, H.toLong(), W.toLong())).use { t ->
            session.run(mapOf(inputName to t)).use { res ->
                val out = (res[0] as OnnxTensor).floatBuffer
                val n = OW * OH
                val logits = FloatArray(19 * n)
                // The output is read class by class with n values each, which argmax indexes as
                // c*n+i.
                out.get(logits)
                argmax(logits)
            }
        }
    } catch (e: Exception) { null }

    private fun argmax(logits: FloatArray): ByteArray {
        val n = OW * OH
        val out = ByteArray(n)
        for (i in 0 until n) {
            // A class replaces the current best only on a strictly greater score, so ties go to
            // the lower class index.
            var best = 0; var bv = logits[i]
            for (c in 1 until 19) {
                val v = logits[c * n + i]
                if (v > bv) { bv = v; best = c }
            }
            out[i] = best.toByte()
        }
        return out
    }

    fun close() = runCatching { session.close() }

    /** ByteArray mask（90×160 分割坐标）-> 可行走 BooleanArray（road/sidewalk）。竖屏输入旋回竖向 90W×160H；横屏 160W×90H 直通 */
    fun drivableUpright(mask: ByteArray, portraitInput: Boolean): BooleanArray {
        val vals = BooleanArray(OW * OH)
        if (portraitInput) {
            for (y in 0 until OH) {
                val row = y * OW
                for (x in 0 until OW) {
                    val c = mask[row + x].toInt() and 0xFF
                    when (c) {
                        // Output is 90 wide and 160 tall: pixel (x, y) goes to row OW−1−x, column
                        // y, reversing infer's clockwise turn; (0, 0) lands at index 159×90, the
                        // bottom-left.
                        ROAD, SIDEWALK -> vals[(OW - 1 - x) * OH + y] = true
                    }
                }
            }
        } else for (i in vals.indices) {
            val c = mask[i].toInt() and 0xFF
            vals[i] = (c == ROAD || c == SIDEWALK)
        }
        return vals
    }

    companion object {
        /**
         * The model's input size; the OW×OH output grid is a quarter of it on each side.
         */
        const val W = 640
        const val H = 360
        const val OW = 160
        const val OH = 90
        const val ROAD = 0
        const val SIDEWALK = 1
        const val SKY = 10
        const val VEGETATION = 8
        const val TERRAIN = 9
        const val CAR = 13
        const val PERSON = 11

        private val MEAN = floatArrayOf(0.485f, 0.456f, 0.406f)
        private val STD = floatArrayOf(0.229f, 0.224f, 0.225f)
    }
}
