package com.dalmelin.yolo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import com.dalmelin.yolo.exam.ExamParams
import com.dalmelin.yolo.exam.ExamSim
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * 新手考试俯视图：L 形车道（直行 16 m 后左转 12 m），摇杆经 [setJoy] 驱动 [ExamSim]。
 * 车身中心进入终点框即通过；车身任一角驶出车道或 180 秒未到终点即未通过。
 * 世界坐标米：x 向右，y 向前（屏幕向上），航向 0°=+x，逆时针为正。
 */
class ExamView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val sim = ExamSim()
    private var up = 0; private var down = 0; private var left = 0; private var right = 0
    private var onFinished: ((Boolean, Long, String) -> Unit)? = null
    private var elapsedMs = 0L
    private var lastTick = 0L
    private var running = true   // 结束后停表，restart 再开
    private val density = resources.displayMetrics.density

    /** 帧时钟：约 16 ms 一帧，按真实流逝毫秒推进。 */
    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            val dt = now - lastTick; lastTick = now
            elapsedMs += dt
            sim.step(up, down, left, right, dt)
            judge()
            invalidate()
            if (running) postDelayed(this, FRAME_MS)
        }
    }

    private val grassPaint = Paint().apply { color = Color.parseColor("#FF0A1220") }
    private val lanePaint = Paint().apply { color = Color.parseColor("#FF3A4250") }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2f * density
    }
    private val goalPaint = Paint().apply { color = Color.parseColor("#9900B42A") }
    private val carPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1677FF") }
    private val nosePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFD54F") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 13f * density }
    private val r = RectF()

    init { sim.reset(START_X, START_Y, START_HEADING) }

    fun setJoy(up: Int, down: Int, left: Int, right: Int) {
        this.up = up; this.down = down; this.left = left; this.right = right
    }

    /** 结束回调：是否通过、用时 ms、未通过原因。 */
    fun setOnFinished(cb: (pass: Boolean, ms: Long, reason: String) -> Unit) { onFinished = cb }

    /** 回到起点重新开始计时。 */
    fun restart() {
        sim.reset(START_X, START_Y, START_HEADING)
        elapsedMs = 0; running = true
        removeCallbacks(tick); startClock()
        invalidate()
    }

    private fun startClock() {
        lastTick = SystemClock.uptimeMillis()
        if (running && isAttachedToWindow) postDelayed(tick, FRAME_MS)
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); startClock() }

    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    private fun judge() {
        val result = when {
            GOAL.contains(sim.x.toFloat(), sim.y.toFloat()) -> ""
            !carOnCourse() -> "车身驶出车道"
            elapsedMs >= LIMIT_MS -> "超时：180 秒内未到达终点"
            else -> return
        }
        running = false
        onFinished?.invoke(result.isEmpty(), elapsedMs, result)
    }

    /** 车身四角都在车道内。 */
    private fun carOnCourse(): Boolean {
        val h = Math.toRadians(sim.heading)
        for (dl in doubleArrayOf(-0.5, 0.5)) for (dw in doubleArrayOf(-0.5, 0.5)) {
            val l = dl * ExamParams.EGO_LEN; val w = dw * ExamParams.EGO_W
            val px = (sim.x + l * cos(h) - w * sin(h)).toFloat()
            val py = (sim.y + l * sin(h) + w * cos(h)).toFloat()
            if (LANES.none { it.contains(px, py) }) return false
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPaint(grassPaint)
        val pad = 16f * density
        val top = pad + 24f * density   // 顶部留给读数
        val s = min((width - 2 * pad) / (MAX_X - MIN_X), (height - top - pad) / (MAX_Y - MIN_Y))
        if (s <= 0f) return
        val ox = (width - (MAX_X - MIN_X) * s) / 2f
        fun sx(x: Float) = ox + (x - MIN_X) * s
        fun sy(y: Float) = top + (MAX_Y - y) * s
        fun fill(w: RectF, p: Paint) { r.set(sx(w.left), sy(w.bottom), sx(w.right), sy(w.top)); canvas.drawRect(r, p) }
        LANES.forEach { fill(it, lanePaint) }
        fill(GOAL, goalPaint)
        LANES.forEach { fill(it, edgePaint) }
        canvas.drawText("终点", sx(GOAL.centerX()) - textPaint.measureText("终点") / 2, sy(GOAL.centerY()), textPaint)
        // 自车：屏幕 y 向下，故旋转取负航向
        canvas.save()
        canvas.translate(sx(sim.x.toFloat()), sy(sim.y.toFloat()))
        canvas.rotate(-sim.heading.toFloat())
        val hl = (ExamParams.EGO_LEN / 2 * s).toFloat(); val hw = (ExamParams.EGO_W / 2 * s).toFloat()
        canvas.drawRect(-hl, -hw, hl, hw, carPaint)
        canvas.drawRect(hl * 0.6f, -hw, hl, hw, nosePaint)
        canvas.restore()
        val remain = ((LIMIT_MS - elapsedMs).coerceAtLeast(0) / 1000)
        canvas.drawText(String.format("剩余 %ds · %.1f km/h · L%.0f R%.0f · km%.0f · fx%d%s", remain,
            sim.speedKmh, sim.wheelL, sim.wheelR, sim.kmRamp, sim.fx, if (sim.brakeOn) " · 刹车" else ""),
            pad, pad + 13f * density, textPaint)
    }

    private companion object {
        const val FRAME_MS = 16L
        const val LIMIT_MS = 180_000L   // ExamActivity 以 180 s 计剩余时间
        const val START_X = 0.0; const val START_Y = 0.0; const val START_HEADING = 90.0
        // 车道宽 2.5 m；RectF 的 top/bottom 存 y 的小/大值
        val LANES = listOf(RectF(-1.25f, -2f, 1.25f, 16f), RectF(-12f, 13.5f, 1.25f, 16f))
        val GOAL = RectF(-12f, 13.5f, -9.5f, 16f)
        const val MIN_X = -12f; const val MAX_X = 1.25f; const val MIN_Y = -2f; const val MAX_Y = 16f
    }
}
