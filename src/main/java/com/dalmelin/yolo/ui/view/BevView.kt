package com.dalmelin.yolo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.dalmelin.yolo.util.BevEngine
import kotlin.math.hypot
import kotlin.math.min

/**
 * BEV 俯视图：手机在底部中央，前方 RANGE_M 米铺满视图高度。画距离环、目标（位置、速度、标签）、
 * 深度墙与 AF 墙，以及姿态/深度 HUD 与附加文字。不处理触摸（双击由 bevPanel 处理）。
 */
class BevView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private companion object {
        const val RANGE_M = 8f
    }

    internal var frameProvider: (() -> BevEngine.BevSnapshot?)? = null
        private set
    private var debugProvider: (() -> String)? = null
    private var auxHudProvider: (() -> String)? = null

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f; color = 0x66FFFFFF }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 24f }
    private val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xAAFFFFFF.toInt(); textSize = 18f }
    private val objPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val velPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f; color = 0xFFFFB02E.toInt() }
    private val wallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 6f; color = 0xFFFF3B30.toInt() }
    private val afPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f; color = 0xFF3FC9EF.toInt(); pathEffect = DashPathEffect(floatArrayOf(14f, 8f), 0f)
    }
    private val warnPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF3B30.toInt(); textSize = 24f }
    private val phonePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0xFF1677FF.toInt() }

    fun setFrameProvider(p: () -> BevEngine.BevSnapshot?) { frameProvider = p; postInvalidate() }
    fun setDebugProvider(p: () -> String) { debugProvider = p }
    fun setAuxHudProvider(p: () -> String) { auxHudProvider = p }

    /** 任意线程可调用。 */
    fun requestRefresh() = postInvalidate()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val margin = textPaint.textSize * 0.8f
        val ox = w / 2f; val oy = h - margin
        val ppm = (oy - margin) / RANGE_M   // 每米像素
        fun px(xM: Float) = ox + xM * ppm
        fun py(yM: Float) = oy - yM * ppm

        // 距离环（每 2m）
        for (r in 2..RANGE_M.toInt() step 2) {
            val rp = r * ppm
            canvas.drawArc(ox - rp, oy - rp, ox + rp, oy + rp, 180f, 180f, false, ringPaint)
            canvas.drawText("${r}m", ox + 4f, oy - rp - 2f, smallPaint)
        }
        // 手机
        canvas.drawCircle(ox, oy, 8f, phonePaint)

        val snap = frameProvider?.invoke()
        if (snap == null) {
            canvas.drawText("等待数据…", margin, margin * 1.5f, textPaint)
            return
        }
        snap.wall?.let { wl ->
            wallPaint.alpha = (255 * wl.alpha.coerceIn(0f, 1f)).toInt()
            canvas.drawLine(ox - w * 0.3f, py(wl.distM), ox + w * 0.3f, py(wl.distM), wallPaint)
        }
        if (snap.afWallDm > 0f && snap.afWallAlpha > 0f) {
            afPaint.alpha = (255 * snap.afWallAlpha.coerceIn(0f, 1f)).toInt()
            canvas.drawLine(ox - w * 0.2f, py(snap.afWallDm), ox + w * 0.2f, py(snap.afWallDm), afPaint)
            canvas.drawText("墙 ${"%.1f".format(snap.afWallDm)}m", ox + w * 0.2f + 4f, py(snap.afWallDm), smallPaint)
        }
        for (o in snap.objects) {
            if (o.yM > RANGE_M * 1.1f) continue
            val x = px(o.xM); val y = py(o.yM)
            objPaint.color = if (o.suspect) 0xFFFFB02E.toInt() else 0xFF34C759.toInt()
            canvas.drawCircle(x, y, 10f, objPaint)
            // 速度箭头：1 秒后的位置
            if (hypot(o.velX, o.velY) > 0.2f) canvas.drawLine(x, y, px(o.xM + o.velX), py(o.yM + o.velY), velPaint)
            val name = (o.label ?: "#${o.cls}") + if (o.suspect) "?" else ""
            canvas.drawText("$name ${"%.1f".format(hypot(o.xM, o.yM))}m", x + 14f, y + 6f, smallPaint)
        }

        // HUD
        var ty = margin * 1.2f
        val line1 = "俯仰 ${"%.1f".format(snap.thetaDeg)}° 坡度 ${"%.1f".format(snap.slopeDeg)}° 校准 ${"%.1f".format(snap.mountOffsetDeg)}°"
        canvas.drawText(line1, 8f, ty, textPaint); ty += textPaint.textSize * 1.15f
        canvas.drawText(if (snap.depthOk) "深度 ✓" else "深度 --", 8f, ty, textPaint)
        if (snap.attitudeExceeded) canvas.drawText("姿态超限", 8f + textPaint.measureText("深度 -- "), ty, warnPaint)
        ty += textPaint.textSize * 1.15f
        auxHudProvider?.invoke()?.let { canvas.drawText(it, 8f, ty, smallPaint); ty += smallPaint.textSize * 1.2f }
        debugProvider?.invoke()?.let { canvas.drawText(it, 8f, min(ty, h - 4f), smallPaint) }
    }
}
