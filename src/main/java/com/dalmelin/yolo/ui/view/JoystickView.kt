/*
 * Draws a circular joystick sized from a stored base-size setting, and turns drags into forward,
 * back, left and right strengths from 0 to 100 for a listener. Touches are handled only while
 * phoneControlOn is set. A press starts a gesture, and each move goes through handleMove, which
 * clamps the knob offset, picks one dominant direction and notifies the listener. Lift or cancel
 * recentres the knob and reports 停止. onDraw only paints the stored offset, and the companion's
 * debug fields record the last move's coordinates.
 */
package com.dalmelin.yolo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * 手机遥控器摇杆。
 *
 * 外圆直径 = baseRpx（默认 250，限制在 200–500），实际像素 = baseRpx / 2 × density。
 *
 * 交互：按住整个遥控器拖动即移动滑块，松手回心并复位，回调“停止”。
 *
 * 滑块直径 110（= 250 × 44%）。
 */
class JoystickView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** 方向回调（是否按下、前、后、左、右、方向名：前进/后退/左转/右转/停止）。 */
    @set:JvmName("putListener")
    var listener: ((Boolean, Int, Int, Int, Int, String) -> Unit)? = null
    /**
     * The property setter is renamed to putListener on the JVM, so this function can use the name
     * setListener without a signature clash.
     */
    fun setListener(l: (Boolean, Int, Int, Int, Int, String) -> Unit) { listener = l }

    /** 手机接管开关；关闭时复位滑块且不处理触摸 */
    @set:JvmName("putPhoneControlOn")
    var phoneControlOn: Boolean = false
        set(v) { field = v; if (!v) resetKnob(); invalidate() }
    fun setPhoneControlOn(on: Boolean) { phoneControlOn = on }

    private val density = resources.displayMetrics.density
    /** 基准尺寸（rpx）：外圆直径 = baseRpx。 */
    private fun baseSizeRpx(): Float =
        context.getSharedPreferences("evx_settings", Context.MODE_PRIVATE)
            .getInt("baseSize", DEFAULT_BASE_RPX)
            .toFloat().coerceIn(200f, 500f)

    /**
     * Knob offset from the centre in pixels, already clamped to the travel limit; onDraw reads it
     * and resetKnob zeroes it.
     */
    private var knobDx = 0f
    private var knobDy = 0f
    private var active = false
    /**
     * Set once forward has been reported during the current press; after that, back output is
     * blocked until the next press or release.
     */
    private var hadUp = false

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F0F0F0"); style = Paint.Style.FILL
    }
    private val baseStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E0E0E0"); style = Paint.Style.STROKE; strokeWidth = 1f * density
    }
    private val centerDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#CCCCCC") }
    private val dashRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#DDDDDD"); style = Paint.Style.STROKE; strokeWidth = density
        pathEffect = DashPathEffect(floatArrayOf(4f * density, 4f * density), 0f)
    }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With the default 250 the view is 125 dp square, and the preference is read again on
        // every measure.
        val sizePx = baseSizeRpx() / 2f * density  // rpx→px
        setMeasuredDimension(sizePx.toInt(), sizePx.toInt())
    }

    /** 底座大小可能在设置页改过：重新显示时按新值重新测量。 */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) requestLayout()
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!phoneControlOn) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the drag once the knob is pressed.
                parent?.requestDisallowInterceptTouchEvent(true)
                hadUp = false; active = true; handleMove(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> handleMove(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                active = false; hadUp = false; resetKnob()
                listener?.invoke(false, 0, 0, 0, 0, "停止")
            }
            else -> return false
        }
        return true
    }

    private fun handleMove(x: Float, y: Float) {
        val w = width.toFloat()
        val baseRpx = baseSizeRpx()
        val knobR = knobRadius()                    // 滑块半径
        // The travel limit removes the knob's 110 share of the base from the view width. With base
        // 250 this is (w − 0.44w) / 2 = 0.28w, which is 70 px for w = 250 px at density 2. Adding
        // the 55 px knob radius gives 125 px, so the knob edge just reaches the rim.
        val maxOffset = (w - KNOB_RPX / baseRpx * w) / 2f // 滑块最大偏移
        if (maxOffset <= 0f) return

        var dx = x - w / 2f
        var dy = y - w / 2f
        val dist = hypot(dx, dy)
        // Pulls the offset back onto the circle of radius maxOffset without changing its
        // direction.
        if (dist > maxOffset) { dx *= maxOffset / dist; dy *= maxOffset / dist }

        // 方向阈值以最大偏移为尺度
        val fwdMin = 0.04f   // ≥4% → 前进启动
        val backMin = 0.30f  // ≥30% → 后退启动
        val strafeMin = 0.10f  // ≥10% → 左/右启动
        var fwd = 0; var back = 0; var left = 0; var right = 0
        // Pulling down (dy > 0) needs 30% of travel to count as back, while pushing up needs only
        // 4% to count as forward. Example with maxOffset 70: dy = −10 gives fwd 14, and dy = +10
        // gives nothing.
        if (abs(dy) / maxOffset >= (if (dy > 0) backMin else fwdMin)) {
            val v = (abs(dy) / maxOffset * 100).roundToInt().coerceAtMost(100)
            if (dy < 0) fwd = v else back = v
        }
        if (abs(dx) / maxOffset >= strafeMin) {
            val h = (abs(dx) / maxOffset * 100).roundToInt().coerceAtMost(100)
            if (dx < 0) left = h else right = h
        }
        // If dx = −20 as well, left would be 29, but any forward or back output clears it, so the
        // result is 前进 with strength 14.
        if (fwd > 0 || back > 0) { left = 0; right = 0 }   // 前后优先，清除左右
        if (fwd > 0) hadUp = true
        if (hadUp) back = 0
        val mx = maxOf(fwd, back, left, right)
        // The largest strength wins, and ties favour 前进, then 后退, then 左转. A drag inside every
        // threshold still calls the listener with pressed true and 停止.
        val direction = when {
            mx == 0 -> "停止"; fwd >= back && fwd >= left && fwd >= right -> "前进"
            back >= left && back >= right -> "后退"; left >= right -> "左转"; else -> "右转"
        }
        knobDx = dx; knobDy = dy; invalidate()
        debugTouchX = x.roundToInt(); debugTouchY = y.roundToInt()
        debugRelX = dx.roundToInt(); debugRelY = dy.roundToInt()
        debugKnobX = (w / 2f - knobR + dx).roundToInt(); debugKnobY = (w / 2f - knobR + dy).roundToInt()
        listener?.invoke(true, fwd, back, left, right, direction)
    }

    private fun resetKnob() { knobDx = 0f; knobDy = 0f; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat()
        val cx = w / 2f; val cy = w / 2f
        // 底座外圆
        canvas.drawCircle(cx, cy, w / 2f, basePaint)
        canvas.drawCircle(cx, cy, w / 2f, baseStroke)
        // 中心小圆点
        canvas.drawCircle(cx, cy, 10f * density / 2f, centerDot)
        // 虚线参考环
        canvas.drawCircle(cx, cy, 100f * density / 2f, dashRing)
        // 滑块
        val knobR = knobRadius()
        // The knob darkens and gains a glow only while a press is active.
        knobPaint.color = Color.parseColor(if (active) "#0958D9" else "#1677FF")
        if (active) knobPaint.setShadowLayer(10f * density, 0f, 0f, 0x991677FF.toInt())
        else knobPaint.clearShadowLayer()
        canvas.drawCircle(cx + knobDx, cy + knobDy, knobR, knobPaint)
    }

    private fun knobRadius(): Float = density * 27.5f  // 滑块半径（直径 110rpx）

    companion object {
        const val DEFAULT_BASE_RPX = 250   // 遥控器外圆直径 (rpx)
        private const val KNOB_RPX = 110f  // 滑块直径 (rpx) = 250 × 0.44

        // 实时调参面板读写
        @JvmStatic var debugTouchX = 0
        @JvmStatic var debugTouchY = 0
        @JvmStatic var debugRelX = 0
        @JvmStatic var debugRelY = 0
        @JvmStatic var debugKnobX = 0
        @JvmStatic var debugKnobY = 0
    }
}
