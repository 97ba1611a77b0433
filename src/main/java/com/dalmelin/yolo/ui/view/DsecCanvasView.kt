/*
 * Draws a dial of six ring sectors around a top view of a car with a forward arrow, and reports
 * the sector in whose direction a touch is lifted. onMeasure sizes the view to 260 density-scaled
 * pixels. onDraw and onTouchEvent both divide by the same width / design factor, so drawing and
 * hit testing share one 260-unit coordinate space. Angles are degrees clockwise from the positive
 * x axis because y grows downward, which matches both Path.arcTo and atan2 on screen coordinates.
 */
package com.dalmelin.yolo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/** 六个方位扇区 + 中央小车顶视图与“前”箭头；点击扇区时回调。 */
class DsecCanvasView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * a0 is inclusive and a1 exclusive in hit testing; k is the code handed to onSectorPicked,
     * separate from the sector's list position.
     */
    private data class Sec(val a0: Double, val a1: Double, val name: String, val k: Int)

    /**
     * The sectors tile -157.5 to 202.5 degrees without gaps. The last one ends past 180, which
     * atan2 never returns, so hit testing also tries ang + 360.
     */
    private val sectors = listOf(
        Sec(-157.5, -22.5, "正前", 0),
        Sec(-22.5, 22.5, "右侧", 2),
        Sec(22.5, 67.5, "右后", 3),
        Sec(67.5, 112.5, "正后", 4),
        Sec(112.5, 157.5, "左后", 5),
        Sec(157.5, 202.5, "左侧", 6),   // 跨 180°，ang+360 处理
    )

    private val design = 260f
    private val cx = 130f; private val cy = 130f
    private val rOut = 124f
    private val rIn = 48f      // 内圈半径，扇区从此向外
    private val fill = intArrayOf(Color.argb(76, 46, 140, 250), Color.argb(81, 0, 170, 180))
    private val strokeWhite = Color.argb(229, 255, 255, 255)
    private val ringColor = Color.argb(165, 0, 170, 180)
    private val carBlue = Color.parseColor("#2c66c4")  // 小车颜色

    private val sectorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1a1a1a"); textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val frontTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val carPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val triPath = Path()
    private val innerRect = RectF(cx - rIn, cy - rIn, cx + rIn, cy + rIn)
    private val outerRect = RectF(cx - rOut, cy - rOut, cx + rOut, cy + rOut)

    var onSectorPicked: ((Int, String) -> Unit)? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val px = (design * resources.displayMetrics.density).toInt()
        setMeasuredDimension(px, px)
    }

    override fun onDraw(canvas: Canvas) {
        val u = width / design
        canvas.save(); canvas.scale(u, u)
        val fm = textPaint.fontMetrics
        // Labels sit midway across the ring and 10 units further out: (48 + 124) / 2 + 10 = 96.
        val rt = (rIn + rOut) / 2 + 10

        for (i in sectors.indices) {
            val s = sectors[i]
            val a0 = s.a0.toFloat(); val a1 = s.a1.toFloat()
            // 扇形 path
            triPath.reset()
            // The inner arc starts a new contour and the outer arc runs backwards from a1 to a0.
            // arcTo joins the two ends with a straight edge, and close() adds the other radial
            // edge.
            triPath.arcTo(innerRect, a0, a1 - a0, true)
            triPath.arcTo(outerRect, a1, a0 - a1, false)
            triPath.close()
            sectorPaint.color = fill[i and 1]
            canvas.drawPath(triPath, sectorPaint)
            linePaint.color = strokeWhite; linePaint.strokeWidth = 1.5f
            canvas.drawPath(triPath, linePaint)
            // 标签
            val am = Math.toRadians((s.a0 + s.a1) / 2).toFloat()
            // Subtracting half of ascent + descent moves the baseline so the text is centred
            // vertically on the point instead of resting on it.
            val tx = cx + rt * cos(am); val ty = cy + rt * sin(am) - (fm.ascent + fm.descent) / 2f
            textPaint.textSize = 13f
            canvas.drawText(s.name, tx, ty, textPaint)
        }
        // 外边框
        linePaint.color = ringColor; linePaint.strokeWidth = 2f
        canvas.drawCircle(cx, cy, rOut, linePaint)
        // 小车顶视
        carPaint.color = carBlue
        canvas.drawRect(cx - 20, cy - 31, cx + 20, cy + 31, carPaint)
        triPath.reset(); triPath.moveTo(cx, cy - 31 - 12)
        triPath.lineTo(cx - 10, cy - 31 + 4); triPath.lineTo(cx + 10, cy - 31 + 4); triPath.close()
        canvas.drawPath(triPath, carPaint)
        // 前
        frontTextPaint.textSize = 12f
        val frontFm = frontTextPaint.fontMetrics
        canvas.drawText("前", cx, cy - 31 - 4 - (frontFm.ascent + frontFm.descent) / 2f, frontTextPaint)
        canvas.restore()
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every action is consumed so that the view keeps receiving the gesture, but only the
        // lift-off point selects a sector.
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        val u = width / design
        val px = event.x / u; val py = event.y / u
        val dx = (px - cx).toDouble(); val dy = (py - cy).toDouble()
        val r = kotlin.math.sqrt(dx * dx + dy * dy)
        // Touches closer than 48 × 0.72 ≈ 34.6 units to the centre are ignored. There is no outer
        // limit, so a lift outside the ring maps to the sector in that direction.
        if (r < rIn * 0.72) return true       // 中心区域不响应
        val ang = Math.toDegrees(kotlin.math.atan2(dy, dx))
        for (s in sectors) {
            // Example: a lift at (30, 120) gives dx = -100, dy = -10 and ang ≈ -174.3. That
            // matches no sector until +360 gives 185.7, inside the 157.5–202.5 left sector. At
            // (130, 30), ang = -90 picks the front sector with k 0.
            val t = ang >= s.a0 && ang < s.a1 || ang + 360 >= s.a0 && ang + 360 < s.a1
            if (t) { onSectorPicked?.invoke(s.k, s.name); return true }
        }
        return true
    }
}
