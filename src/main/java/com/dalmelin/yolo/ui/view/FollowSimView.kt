/*
 * Draws a top-down scene of a car fixed at the centre of a 360×330 design space, which is
 * stretched to the view. The scene has a metre grid, ranging circles from four body anchors, and
 * the C, D, D0 and F points, all given in car-frame metres. Callers change the shared State
 * through update, which redraws only when 150 ms have passed since the last onDraw, or they call
 * forceRender. onDraw reads State and paints the layers in a fixed order, rotating car-frame
 * points by carRotation and flipping y for the screen. Two-finger gestures set pan and simScale,
 * and the new scale is reported through onScaleChange.
 */
package com.dalmelin.yolo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 2D 跟随微模拟（Canvas）：格网底 + 车 + 四锚圈 + F/C/D 点 + 扇形盘。
 *
 * 使用：外部循环内 [update] 喂状态，需要立即刷新时调 [forceRender]（UI 线程）：
 *   simView.update { it.carRotation = 30f; it.distFront = 1.2 }
 *   simView.forceRender()
 */
class FollowSimView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Plain mutable holder that onDraw reads on every frame. Nothing guards it, and update
     * invalidates the view after mutating it, so writes through update belong on the UI thread.
     */
    class State {
        /** 车头朝向 deg（画布旋转角） */
        var carRotation: Float = 0f
        /** 车体航向 deg（用于锁定线转屏幕角） */
        var carYaw: Double = 0.0
        // F/C/D 点（车体系 carRight,carFront 米，null=不显示）
        var lastFPos: PointF? = null    // F 点
        /**
         * When this is null, onDraw skips the whole sector board and drawCPoint draws nothing.
         */
        var cPos: PointF? = null        // 当前落点 C（黄色）
        /**
         * Takes priority over dPointX/dPointY wherever a D position is needed. Its x sign and its
         * round(angle/45) sector decide between the F-zone disc and the D0 disc.
         */
        var lastDPos: PointF? = null    // 当前 D
        // D 目标点（机体系坐标，前为+）
        var dPointSet: Boolean = false
        /**
         * dPointX/dPointY are used only when dPointSet is true and lastDPos is null.
         */
        var dPointX: Double = 0.0       // 左右（右正）
        var dPointY: Double = 0.0       // 前后（前正）

        // 前后左右 4 路距离（米），画定位圆
        var distFront: Double = 0.0
        /**
         * A distance of zero or less hides that anchor's circle, so the 0.0 defaults draw no
         * circles.
         */
        var distRear: Double = 0.0
        var distLeft: Double = 0.0
        var distRight: Double = 0.0
        // 扇形盘显隐
        var showSectorBoard: Boolean = true

        /**
         * Compared against carYaw after both are wrapped into ±180°. Null hides the lock line, its
         * arrow and its labels.
         */
        var lastLockYaw: Double? = null       // 指令/锁定航向 deg
        var lastLockOn: Boolean = false       // 是否已锁定
        var lastADeg: Double? = null          // D 方位角 deg
        var lastZoneFlags: ZoneFlags? = null  // 区域命中标志
        var lastD0F: D0F? = null              // 紫 F（D0 盘）
        var lastD0Pos: PointF? = null         // D0 点（车体系米）
        var lastRevSec: RevSec? = null        // 后退区命中
        /**
         * Replaces the computed F-zone cell of D when it is non-null.
         */
        var lastDSec: Int? = null             // D 所在格（覆盖自算值）
        var lastD0Sec: D0Sec? = null          // D0 盘 Kc/Kf
        /**
         * An n below 2, or a null secQ, falls back to 128 sectors. k replaces the computed C cell.
         * A non-zero ax hides the C cell number and shows "轴" instead.
         */
        var secQ: SecQ? = null                // 扇区数 / C 格 / 轴标志
        /**
         * Read by dFzoneChecked and by the D 8-cell label. drawSectorBoard's own F-zone test
         * ignores it.
         */
        var lastKd8: Int? = null              // D 的 8 格方位（null=由 lastDPos 自算）
        var lastEdf: Edf? = null              // EDF 叠加
    }

    /**
     * A separate class from android.graphics.PointF. It holds Double metres with x to the right
     * and y forward.
     */
    class PointF(val x: Double, val y: Double)            // 车体系米（右正,前正）
    class ZoneFlags(val str: Boolean, val nose: Boolean,  // 强力转向区命中 / 车头碰撞区命中
                    val revmap: Boolean, val rev: Boolean)
    class D0F(val x: Double, val y: Double, val inDz: Boolean) // 紫 F 米坐标
    class RevSec(val kd0: Int, val hit: Boolean)          // 后退区命中
    class D0Sec(val kc: Int, val kf: Int)                 // D0 盘 Kc/Kf
    class SecQ(val n: Int?, val k: Int?, val ax: Int)     // 扇区数 / C 格 / 轴标志
    class Edf(val ph: Int?, val danger: Boolean,          // EDF 叠加
              val cfal: Boolean, val rD: Double?)

    /**
     * One locator circle: the anchor's car-frame position in metres, its measured range, and its
     * colour.
     */
    private data class AnchorSpec(val x: Double, val y: Double, val dist: Double, val color: Int)

    /**
     * Everything is drawn in these design units. onDraw scales x by width/W and y by height/CH
     * separately, so a view with a different aspect ratio stretches the picture.
     */
    private val W = 360f   // 设计坐标
    private val CH = 330f
    /**
     * One metre equals 15 design units. For example, the 1.4 m restricted circle gets radius 21,
     * and the 360×330 area is 24×22 grid cells.
     */
    private val M = 15f    // 15 px = 1 m

    val state = State()
    /**
     * Always kept within 0.5..3 and rounded to hundredths by the pinch handler.
     */
    var simScale = 1f
        private set
    /** 手势缩放回调 */
    var onScaleChange: ((Float) -> Unit)? = null
    /**
     * Pan offsets are raw finger deltas. onDraw applies them after the design-space scale,
     * together with the zoom.
     */
    private var panX = 0f; private var panY = 0f
    /**
     * The pinch baseline (finger distance, scale, pan and midpoint) is captured when the second
     * finger lands. Every move is measured against it.
     */
    private var pinchBaseDist = 0f; private var pinchBaseScale = 1f
    private var pinchBasePanX = 0f; private var pinchBasePanY = 0f
    private var pinchBaseMidX = 0f; private var pinchBaseMidY = 0f
    private var plainEffect: PathEffect? = null
    // 节流：仅当距上次 draw 超 150ms 才真 invalidate，避免高频调 update 时狂抢重绘。
    private var lastDraw = 0L

    private fun argb(a: Int, r: Int, g: Int, b: Int) = Color.argb(a, r, g, b)
    /**
     * Alpha is a 0..1 fraction truncated to 0..255. For example, 0.2f becomes 51.
     */
    private fun rgba(r: Int, g: Int, b: Int, a: Float) = Color.argb((255 * a).toInt(), r, g, b)
    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse.
     */
    private fun hex(c: String) = Color.parseColor(c)

    /** 外部循环内喂状态；距上次绘制 ≥150ms 才重绘。需要立即刷新用 [forceRender] */
    fun update(mutate: (State) -> Unit) {
        // The mutation always runs, even when the redraw is skipped. A skipped change appears at
        // the next draw from any cause.
        mutate(state)
        val now = SystemClock.elapsedRealtime()
        // Example: with the last draw at 1000 ms, an update at 1100 ms only changes state, while
        // one at 1160 ms invalidates. If updates stop inside the window, the final values wait for
        // forceRender or another invalidate.
        if (now - lastDraw >= 150) invalidate()
    }

    /** 立刻强制重绘一帧（UI 线程） */
    fun forceRender() { invalidate() }

    /** 双指缩放/拖动，改 simScale 后回调外部 */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Handles only two-finger pinch and pan. Single-finger moves change nothing, but every
        // event is consumed.
        when (e.actionMasked) {
            // Only the event that brings the count to exactly two sets the baseline. A third
            // finger does not reset it.
            MotionEvent.ACTION_POINTER_DOWN -> if (e.pointerCount == 2) {
                pinchBaseDist = touchDist(e); pinchBaseScale = simScale
                pinchBasePanX = panX; pinchBasePanY = panY
                pinchBaseMidX = midX(e); pinchBaseMidY = midY(e)
            }
            // A zero baseline means no active pinch. It blocks moves after a finger has lifted and
            // keeps the division below away from zero.
            MotionEvent.ACTION_MOVE -> if (e.pointerCount == 2 && pinchBaseDist > 0) {
                val d = touchDist(e); if (d > 0) {
                    // The scale grows with the finger spread. For example, a base of 1.0 with
                    // fingers moving from 200 px to 300 px apart gives 1.5, clamped to 0.5..3.
                    val s = (pinchBaseScale * d / pinchBaseDist).coerceIn(0.5f, 3f)
                    // Rounding to hundredths (1.234 becomes 1.23) means the callback fires only
                    // when the visible value changes.
                    val s2 = (100 * s).roundToInt() / 100f
                    // The pan follows the midpoint's movement since the pinch started, so pinching
                    // and dragging happen together.
                    panX = pinchBasePanX + (midX(e) - pinchBaseMidX)
                    panY = pinchBasePanY + (midY(e) - pinchBaseMidY)
                    if (s2 != simScale) { simScale = s2; onScaleChange?.invoke(s2) }
                    // Gesture redraws bypass the update throttle.
                    invalidate()
                }
            }
            // pointerCount still includes the finger being lifted, so a count of two or less means
            // the pinch is dropping to one finger or being cancelled.
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> if (e.pointerCount <= 2)
                pinchBaseDist = 0f
        }
        // Returning true for every action, including ACTION_DOWN, keeps the later pointer events
        // coming to this view.
        return true
    }
    /**
     * Uses pointer indices 0 and 1, whatever their pointer ids.
     */
    private fun touchDist(e: MotionEvent) = hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1))
    private fun midX(e: MotionEvent) = (e.getX(0) + e.getX(1)) / 2f
    private fun midY(e: MotionEvent) = (e.getY(0) + e.getY(1)) / 2f

    // ── Paint 单点池 ──
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 0.5f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Scratch path reused by the wedge and label helpers and by the board. Each use starts with
     * reset().
     */
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        // Recording the time here rather than in update makes gesture and forced redraws also
        // count for the throttle.
        lastDraw = SystemClock.elapsedRealtime()
        val sx = width / W; val sy = height / CH
        canvas.save(); canvas.scale(sx, sy)                    // ① 设计坐标缩放到控件尺寸
        fill.color = hex("#F8F9FA"); canvas.drawRect(0f, 0f, W, CH, fill)   // 底
        canvas.save()
        // Translating to the centre plus pan, scaling, then translating back zooms about the
        // design centre. The centre point ends up at the centre offset by the pan.
        canvas.translate(W / 2 + panX / sx, CH / 2 + panY / sy) // ② 手势平移（像素换算为设计坐标）
        canvas.scale(simScale, simScale)
        canvas.translate(-W / 2, -CH / 2)
        // The clip is set in zoomed coordinates, so grid lines and discs are cut at the zoomed
        // design rectangle.
        canvas.clipRect(0f, 0f, W, CH)                         // ③ 裁切越界（格子缩放时不凸出）
        drawGrid(canvas)
        // Layer order is draw order: the sector board sits under the restricted zone, circles, car
        // and point markers.
        if (state.showSectorBoard && state.cPos != null) drawSectorBoard(canvas)  // 仅 cPos 有值才画扇形盘
        drawRestrictedZone(canvas)
        drawDVline(canvas)
        drawLocatorCircles(canvas)
        drawCar(canvas)
        drawAnchors(canvas)
        drawCPoint(canvas)
        drawD0Point(canvas)
        drawDTarget(canvas)
        // The two restores pair with the two saves above.
        canvas.restore(); canvas.restore()
    }

    /** 格网 + 中心交叉（不旋转，纯世界格子） */
    private fun drawGrid(canvas: Canvas) {
        stroke.color = hex("#F0F0F0"); stroke.strokeWidth = 0.5f; stroke.pathEffect = null
        // The 0.1 tolerance lets the last line at exactly W (24 × 15) survive float accumulation.
        // The same holds for CH (22 × 15) on the next line.
        var x = 0f; while (x <= W + 0.1f) { canvas.drawLine(x, 0f, x, CH, stroke); x += M }
        var y = 0f; while (y <= CH + 0.1f) { canvas.drawLine(0f, y, W, y, stroke); y += M }
        val cx = W / 2; val cy = CH / 2
        stroke.color = hex("#9B59B6"); stroke.strokeWidth = 1f
        canvas.drawLine(cx - 5f, cy, cx + 5f, cy, stroke)
        canvas.drawLine(cx, cy - 5f, cx, cy + 5f, stroke)
        stroke.color = hex("#CCCCCC")
        // The full-width axes through the centre are not rotated, so they show world axes while
        // the car turns.
        canvas.drawLine(cx, 0f, cx, CH, stroke); canvas.drawLine(0f, cy, W, cy, stroke)
    }

    /** 1.4m 禁入区（以中心为圆心） */
    private fun drawRestrictedZone(canvas: Canvas) {
        fill.color = rgba(245, 63, 63, 0.2f)
        // Fixed at the centre with radius 1.4 × 15 = 21 units, independent of carRotation.
        canvas.drawCircle(W / 2, CH / 2, M * 1.4f, fill)
    }

    /**
     * D 点沿车头朝向的远场虚线：仅 F 区（k8=0）绘制。
     * k8 由 [dFzoneChecked] 计算：非 F 区不画远场线。
     */
    private fun drawDVline(canvas: Canvas) {
        // The line is skipped unless dPointSet is true, even when lastDPos is present.
        if (!state.dPointSet || !dFzoneChecked()) return
        val d = dScreen() ?: return
        stroke.color = rgba(0, 170, 180, 0.45f); stroke.strokeWidth = 1f
        stroke.pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
        val th = Math.toRadians(state.carRotation.toDouble())
        // (sin θ, −cos θ) is the car's forward direction on screen, matching drawCar's
        // canvas.rotate. The line extends 700 units each way, well past the clipped area.
        val fx = sin(th).toFloat() * 700f; val fy = (-cos(th)).toFloat() * 700f
        canvas.drawLine(d[0] - fx, d[1] - fy, d[0] + fx, d[1] + fy, stroke)
        stroke.pathEffect = null
    }

    /** D 点是否在 F 区（k8==0）。
     * 优先用 lastKd8；其次用 lastDPos 自算；两者皆无则视为 true。 */
    private fun dFzoneChecked(): Boolean {
        var k8: Int? = state.lastKd8
        if (k8 == null && state.lastDPos != null) {
            // 用 lastDPos 自算 k8
            val dp = state.lastDPos!!
            // atan2(x, y) measures degrees from forward toward the right. For example, D at (1, 1)
            // gives 45°, so k8 = 1 and it is not in the F zone. D at (0.3, 2) gives about 8.5°, so
            // k8 = 0.
            val degK = atan2(dp.x, dp.y) * 57.2958
            k8 = Math.round(degK / 45).toInt()
            // Keeps k8 within −4..4, where ±4 both mean directly behind.
            if (k8 > 4) k8 -= 8 else if (k8 < -4) k8 += 8
        }
        // With no lastKd8 and no lastDPos the answer is true. The far line may then draw from
        // dPointX/Y, and drawD0Point hides D0.
        if (k8 == null) return true
        return k8 == 0
    }

    /** D 点机体系米(右正,前正) → 屏幕坐标 */
    private fun dScreen(): FloatArray? {
        // 优先 lastDPos，无则用 dPointX/Y
        val pt = state.lastDPos ?: (if (state.dPointSet) PointF(state.dPointX, state.dPointY) else null) ?: return null
        val w = carToWorld(pt.x, pt.y) ?: return null
        // World y points up and screen y points down, hence the subtraction. For example, world
        // (1, 2) m maps to (195, 135).
        return floatArrayOf((W / 2 + w[0] * M).toFloat(), (CH / 2 - w[1] * M).toFloat())
    }

    /** 车体系米（xRight, yForward）→ 屏幕坐标（随车旋转，与车身 drawCar 的 canvas.rotate 同步） */
    private fun carToScreenOffset(xCar: Double, yCar: Double): FloatArray {
        // Gives the same result as carToWorld followed by the world-to-screen mapping. At
        // carRotation 90, the forward point (0, 1) lands 15 units to the right of centre.
        val th = Math.toRadians(state.carRotation.toDouble())
        val sinT = sin(th); val cosT = cos(th)
        // 右向量 R=(cos,sin), 前向量 F=(sin,-cos)
        val dxU = ((xCar * cosT + yCar * sinT) * M).toFloat()   // 屏幕右
        val dyU = ((xCar * sinT - yCar * cosT) * M).toFloat()   // 屏幕下
        return floatArrayOf(W / 2 + dxU, CH / 2 + dyU)
    }

    /** ④ 四锚点距离圆（机体系 前(0,+0.43) 后(0,-0.43) 左(-0.3,0) 右(+0.3,0)，半径=各锚点测距） */
    private fun drawLocatorCircles(canvas: Canvas) {
        // Anchor positions match drawAnchors. ±0.43 m is half the 12.9-unit body length (12.9 / 2
        // / 15), and ±0.3 m sits beside the 6.9-unit-wide body.
        val anchors = listOf(
            AnchorSpec(0.0, +0.43, state.distFront, hex("#1677FF")),   // 前（蓝）
            AnchorSpec(0.0, -0.43, state.distRear, hex("#52C41A")),    // 后（绿）
            AnchorSpec(-0.3, 0.0, state.distLeft, hex("#13C2C2")),     // 左（青）
            AnchorSpec(+0.3, 0.0, state.distRight, hex("#FA8C16")),    // 右（橙）
        )
        stroke.strokeWidth = 0.5f
        stroke.pathEffect = DashPathEffect(floatArrayOf(3f, 3f), 0f)
        for (a in anchors) {
            // Unmeasured anchors, with a range of zero or less, draw no circle.
            if (a.dist <= 0.0) continue
            val c = carToScreenOffset(a.x, a.y)
            stroke.color = a.color
            canvas.drawCircle(c[0], c[1], (a.dist * M).toFloat(), stroke)
        }
        stroke.pathEffect = null
    }

    /** ② 2D 车模（坐标(0,0)是旋转中心=车身中心，车头朝 -y） */
    private fun drawCar(canvas: Canvas) {
        val cx = W / 2; val cy = CH / 2
        // Canvas.rotate turns clockwise for positive degrees. The body's −y nose therefore turns
        // right as carRotation grows, consistent with carToWorld.
        canvas.save(); canvas.translate(cx, cy); canvas.rotate(state.carRotation)
        // 车身矩形居中（车头=-y 前方）
        val bw = 6.9f; val bh = 12.9f
        val l = -bw / 2; val t = -bh / 2
        // A new gradient is allocated every frame. The shader is cleared right after use because
        // fill is shared.
        val shader = LinearGradient(
            l, t, l + bw, t + bh,
            hex("#667EEA"), hex("#764BA2"), Shader.TileMode.CLAMP
        )
        fill.shader = shader
        val bodyPath = roundRect(l, t, bw, bh, 2f)
        canvas.drawPath(bodyPath, fill)
        fill.shader = null
        // 车身轮廓描边
        stroke.color = hex("#333333"); stroke.strokeWidth = 0.5f; stroke.pathEffect = null
        canvas.drawPath(bodyPath, stroke)
        // 车头/车尾标记条
        fill.color = hex("#2ECC71")   // 车头（绿）
        canvas.drawRect(l + 0.5f, t + 0.5f, l + bw - 0.5f, t + 2f, fill)
        fill.color = hex("#E74C3C")      // 车尾（红）
        canvas.drawRect(l + 0.5f, t + bh - 2f, l + bw - 0.5f, t + bh - 0.5f, fill)
        // 4 个轮胎
        fill.color = hex("#333333"); stroke.color = hex("#666666"); stroke.strokeWidth = 0.5f
        val wheelR = 1.2f
        // The wheel centres sit exactly on the four body corners, so each tyre overlaps the
        // outline.
        val wheels = listOf(l to t, l + bw to t, l to t + bh, (l + bw) to (t + bh))
        for ((wx, wy) in wheels) {
            canvas.drawCircle(wx, wy, wheelR, fill)
            canvas.drawCircle(wx, wy, wheelR, stroke)
        }
        // 中心十字（红色，定位小车中心）
        stroke.color = 0xFFFF0000.toInt(); stroke.strokeWidth = 1f
        canvas.drawLine(-2.5f, 0f, 2.5f, 0f, stroke); canvas.drawLine(0f, -2.5f, 0f, 2.5f, stroke)
        // 轴标记：绿点（车头 -y 前方），红点（车尾 +y 后方）在中轴两端
        fill.color = hex("#00FF00"); canvas.drawCircle(0f, t + 1.25f, 1.5f, fill)
        fill.color = hex("#FF4444"); canvas.drawCircle(0f, t + bh - 1.25f, 1.5f, fill)
        // 后驱标注
        text.color = 0xFFFFFFFF.toInt(); text.textSize = 4f; text.textAlign = Paint.Align.CENTER
        fill.color = argb(128, 0, 0, 0); canvas.drawRect(-3f, -2f, 3f, 2f, fill)
        canvas.drawText("后驱", 0f, 1.4f, text)
        canvas.restore()
    }

    /**
     * Builds a rectangle with quadratic-curve corners of size r. It returns a new Path, unlike the
     * shared scratch path.
     */
    private fun roundRect(l: Float, t: Float, w: Float, h: Float, r: Float): Path {
        val p = Path()
        p.moveTo(l + r, t); p.lineTo(l + w - r, t); p.quadTo(l + w, t, l + w, t + r)
        p.lineTo(l + w, t + h - r); p.quadTo(l + w, t + h, l + w - r, t + h)
        p.lineTo(l + r, t + h); p.quadTo(l, t + h, l, t + h - r)
        p.lineTo(l, t + r); p.quadTo(l, t, l + r, t); p.close(); return p
    }

    /** ⑥ 锚点 A B C3 C4 四点（彩色圆点 + 同色小号标签） */
    private fun drawAnchors(canvas: Canvas) {
        // 机体系米坐标 (right, front)，与 carToScreenOffset 一致
        val specs = listOf(
            Triple(0.0 to +0.43, "A", hex("#1677FF")),
            Triple(0.0 to -0.43, "B", hex("#52C41A")),
            Triple(-0.3 to 0.0, "C3", hex("#13C2C2")),
            Triple(+0.3 to 0.0, "C4", hex("#FA8C16")),
        )
        // Dividing by simScale cancels the zoom, so anchor dots and labels keep the same on-screen
        // size.
        val inv = 1f / simScale   // 尺寸除以 simScale，缩放时视觉大小不变
        text.textSize = 4f * inv
        for ((xy, label, col) in specs) {
            val c = carToScreenOffset(xy.first, xy.second)
            fill.color = col
            canvas.drawCircle(c[0], c[1], 2.25f * inv, fill)
            text.color = col; text.textAlign = Paint.Align.LEFT
            canvas.drawText(label, c[0] + inv * 3f, c[1] - 3f * inv, text)
        }
    }

    /** C 点：落点（车体系米右正前正 → 屏幕） */
    private fun drawCPoint(canvas: Canvas) {
        val cp = state.cPos ?: return
        val w = carToWorld(cp.x, cp.y) ?: return
        // Same mapping as w2s, giving the yellow C dot the position the sector board uses.
        val px = (W / 2 + w[0] * M).toFloat(); val py = (CH / 2 - w[1] * M).toFloat()
        val inv = 1f / simScale   // 同步缩放，视觉恒定
        fill.color = hex("#FFFF00")
        canvas.drawCircle(px, py, 2.5f * inv, fill)
        text.color = 0xFF000000.toInt(); text.textSize = 3.5f * inv; text.textAlign = Paint.Align.LEFT
        canvas.drawText("C", px + inv * 3f, py - 3f * inv, text)
    }

    /** 紫 D0 点（D 在 F 区时隐藏） */
    private fun drawD0Point(canvas: Canvas) {
        val d0 = state.lastD0Pos ?: return
        // D0 is drawn only when D is outside the forward cell. When D has no known position,
        // dFzoneChecked returns true and D0 stays hidden.
        if (dFzoneChecked()) return
        val w = carToWorld(d0.x, d0.y) ?: return
        val px = (W / 2 + w[0] * M).toFloat(); val py = (CH / 2 - w[1] * M).toFloat()
        val inv = 1f / simScale   // 同步缩放
        fill.color = hex("#CC88FF")
        canvas.drawCircle(px, py, 3f * inv, fill)
        text.color = 0xFFFFFFFF.toInt(); text.textSize = 3.5f * inv; text.textAlign = Paint.Align.LEFT
        canvas.drawText("D0", px + inv * 4f, py - 3f * inv, text)
    }

    /** D 目标点：红点+白圈 */
    private fun drawDTarget(canvas: Canvas) {
        // Requires dPointSet even when lastDPos alone would place D.
        if (!state.dPointSet) return
        val d = dScreen() ?: return
        val inv = 1f / simScale   // 同步缩放
        fill.color = hex("#F53F3F"); canvas.drawCircle(d[0], d[1], 3.45f * inv, fill)
        stroke.color = 0xFFFFFFFF.toInt(); stroke.strokeWidth = 0.5f * inv; stroke.pathEffect = null
        canvas.drawCircle(d[0], d[1], 3.45f * inv, stroke)
    }

    /** 车体系米 (右正, 前正) → 世界系米 worldRight/worldFwd（按 carRotation 旋转；NaN/无穷返回 null）*/
    private fun carToWorld(xm: Double, ym: Double): DoubleArray? {
        // Non-finite input yields null, and each caller then skips that marker.
        if (xm.isNaN() || ym.isNaN() || xm.isInfinite() || ym.isInfinite()) return null
        val th = Math.toRadians(state.carRotation.toDouble())
        val c = cos(th); val s = sin(th)
        // Rotates the car-frame vector by carRotation. At 90°, forward (0, 1) becomes world (1,
        // 0), matching the clockwise canvas rotation of the car.
        return doubleArrayOf(xm * c + ym * s, -xm * s + ym * c)
    }

    // ══════════════════════════════════════════════════════════════════
    // 扇形盘 + D0 盘
    //
    // 角度：0° 指向车头方向，正=车右；屏幕点 = vx/vy + (cos(a)·F_scr + sin(a)·R_scr)·半径
    // D0 盘半径 = 1.35 × |C-D0|，裁剪 [1.2m, 4.5m]
    // ══════════════════════════════════════════════════════════════════

    /** 极坐标 → 屏幕坐标（rm=米） */
    private fun pt(
        vx: Float, fSx: Float, rSx: Float, vy: Float, fSy: Float, rSy: Float,
        a: Double, rm: Double
    ): FloatArray {
        // The angle runs from forward (0°) toward the right (90°), and the radius is in metres
        // scaled by M. A negative rm places the point on the opposite side, which the lock line
        // uses.
        val t = Math.toRadians(a)
        val m = (M * rm).toFloat()
        return floatArrayOf(
            vx + (cos(t).toFloat() * fSx + sin(t).toFloat() * rSx) * m,
            vy + (cos(t).toFloat() * fSy + sin(t).toFloat() * rSy) * m
        )
    }

    /** 以 q0 为圆心的极坐标 → 屏幕坐标（rm=像素） */
    private fun ptD0(
        q0: FloatArray, fSx: Float, rSx: Float, fSy: Float, rSy: Float,
        a: Double, rm: Double
    ): FloatArray {
        // Unlike pt, the radius is already in design units. The D0 callers pass rDz, which
        // includes the factor M.
        val t = Math.toRadians(a)
        val m = rm.toFloat()
        return floatArrayOf(
            q0[0] + (cos(t).toFloat() * fSx + sin(t).toFloat() * rSx) * m,
            q0[1] + (cos(t).toFloat() * fSy + sin(t).toFloat() * rSy) * m
        )
    }

    /** 世界系米 (xm, ym) → 屏幕坐标（中心=小车中心） */
    private fun w2s(xm: Double, ym: Double): FloatArray {
        val vx = W / 2; val vy = CH / 2
        return floatArrayOf((vx + M * xm).toFloat(), (vy - M * ym).toFloat())
    }

    /** 绘制单个楔形（扇区填色）*/
    private fun wedge(
        vx: Float, vy: Float, r: Double, canvas: Canvas,
        fSx: Float, rSx: Float, fSy: Float, rSy: Float,
        a0: Double, a1: Double, color: Int
    ) {
        // Each wedge is the centre plus nine arc points (eight chords). That is smooth enough for
        // the 2.8° cells of the default 128-sector disc and approximate for the 180° wedge.
        path.reset(); path.moveTo(vx, vy)
        for (i in 0..8) {
            val p = pt(vx, fSx, rSx, vy, fSy, rSy, a0 + (a1 - a0) * i / 8.0, r)
            path.lineTo(p[0], p[1])
        }
        path.close(); fill.color = color; canvas.drawPath(path, fill)
    }

    /** 主盘第 k 格填色 */
    private fun wD(secDeg: Double, vx: Float, vy: Float, r: Double, canvas: Canvas,
                   fSx: Float, rSx: Float, fSy: Float, rSy: Float, k: Int, color: Int) {
        // Cell k is centred on k × secDeg. For example, with 10° cells, cell −2 spans −25°..−15°.
        wedge(vx, vy, r, canvas, fSx, rSx, fSy, rSy, k * secDeg - secDeg / 2, k * secDeg + secDeg / 2, color)
    }

    /** D0 盘：第 k 格填色 */
    private fun wgD0(secDeg: Double, q0: FloatArray, canvas: Canvas,
                     rDz: Double, fSx: Float, rSx: Float, fSy: Float, rSy: Float, k: Int, c: Int) {
        // Same cell geometry as wD, but centred on q0 with a radius already in design units.
        val a0 = k * secDeg - secDeg / 2; val a1 = k * secDeg + secDeg / 2
        path.reset(); path.moveTo(q0[0], q0[1])
        for (i in 0..8) { val p = ptD0(q0, fSx, rSx, fSy, rSy, a0 + (a1 - a0) * i / 8.0, rDz); path.lineTo(p[0], p[1]) }
        path.close(); fill.color = c; canvas.drawPath(path, fill)
    }

    /** D0 盘按角度区间填色（半径 0.92·rDz）*/
    private fun wgD0a(q0: FloatArray, rDz: Double, canvas: Canvas,
                      fSx: Float, rSx: Float, fSy: Float, rSy: Float,
                      a0: Double, a1: Double, c: Int) {
        path.reset(); path.moveTo(q0[0], q0[1])
        // Zone fills stop at 0.92 of the disc radius, leaving the outline and the 1.06-radius cell
        // numbers uncovered.
        for (i in 0..8) { val p = ptD0(q0, fSx, rSx, fSy, rSy, a0 + (a1 - a0) * i / 8.0, rDz * 0.92f); path.lineTo(p[0], p[1]) }
        path.close(); fill.color = c; canvas.drawPath(path, fill)
    }

    /** D0 盘区标签（半径 0.62·rDz）*/
    private fun zLD4(rDz: Double, canvas: Canvas, q0: FloatArray, fSx: Float, rSx: Float, fSy: Float, rSy: Float,
                     a: Double, txt: String, c: Int, bold: Boolean) {
        // Labels sit at 0.62 of the radius at a fixed size 7 that is not divided by simScale.
        val p = ptD0(q0, fSx, rSx, fSy, rSy, a, rDz * 0.62f)
        text.textSize = 7f; text.isFakeBoldText = bold; text.textAlign = Paint.Align.CENTER
        text.color = c
        canvas.drawText(txt, p[0], p[1], text); text.isFakeBoldText = false
    }

    /** 主盘区标签（半径 0.62·r）*/
    private fun zLbl(canvas: Canvas, vx: Float, fSx: Float, rSx: Float, vy: Float, fSy: Float, rSy: Float,
                     aDeg: Double, r: Double, txt: String, c: Int, bold: Boolean) {
        val p = pt(vx, fSx, rSx, vy, fSy, rSy, aDeg, r * 0.62)
        text.textSize = 7f; text.isFakeBoldText = bold; text.textAlign = Paint.Align.CENTER
        text.color = c
        canvas.drawText(txt, p[0], p[1], text); text.isFakeBoldText = false
    }

    /** 车体系直角米 (xm 右, ym 前) → 屏幕坐标 */
    private fun cfP(vx: Float, fSx: Float, rSx: Float, vy: Float, fSy: Float, rSy: Float,
                    xm: Double, ym: Double): FloatArray =
        pt(vx, fSx, rSx, vy, fSy, rSy, Math.toDegrees(atan2(xm, ym)), hypot(xm, ym))

    /** 世界系偏移 (ax, ay) 相对车头的 8 格序号（-4..4）*/
    private fun k8of(rwx: Double, rwy: Double, fwx: Double, fwy: Double, ax: Double, ay: Double): Int {
        // The dot products give the offset's right and forward components along the car axes.
        // floor(a/45 + 0.5) equals Math.round(a/45) in dFzoneChecked, so cell 0 covers
        // −22.5°..22.5° and ±180° fall in ±4.
        var k = floor((atan2(ax * rwx + ay * rwy, ax * fwx + ay * fwy) * 57.2958 + 22.5) / 45).toInt()
        if (k > 4) k -= 8 else if (k < -4) k += 8
        return k
    }

    /**
     * 扇形刻度盘主体：
     *   D 在 F 区（fzoneD）时画以车为心的 n 格扇形盘与刻度；
     *   否则画以 D0 为心的 D0 盘、区域填色与紫 F；
     *   其后叠加死区圆及重叠、车头碰撞区、锁定航向线、D/C/F 格标注、8 格环与 EDF 提示。
     */
    private fun drawSectorBoard(canvas: Canvas) {
        // Two axis pairs are used. fS/rS are screen directions with y pointing down, and fw/rw are
        // world directions with y pointing up, so forward is (sin, cos) and right is (cos, −sin),
        // consistent with carToWorld.
        val st = state
        val vx = W / 2; val vy = CH / 2
        val th = Math.toRadians(st.carRotation.toDouble())
        val sinT = sin(th).toFloat(); val cosT = cos(th).toFloat()
        // 车体系轴(0°=车头)的屏幕单位向量
        val fSx = sinT;  val fSy = -cosT     // F_scr
        val rSx = cosT;  val rSy = sinT      // R_scr
        // 前/右轴的世界单位向量（扇形盘角度算法用）
        val fwx = sinT.toDouble(); val fwy = cosT.toDouble()
        val rwx = cosT.toDouble(); val rwy = -sinT.toDouble()
        // 扇区数：secQ.n ≥ 2 时采用，否则 128
        val secQ = st.secQ
        // The default of 128 sectors gives secDeg = 2.8125°. secQ.n = 36 would give 10°.
        val n = secQ?.n?.takeIf { it >= 2 } ?: 128
        val secDeg = 360.0 / n

        // C 点
        val cPos = st.cPos!!
        val cw = carToWorld(cPos.x, cPos.y) ?: return
        // 盘心（世界系米）
        val c0x = ((vx - W / 2) / M).toDouble()
        val c0y = ((CH / 2 - vy) / M).toDouble()
        // 盘半径 = 1.35 × |C-盘心|，裁剪 [1.5m, 6m]
        val cdW = hypot(cw[0] - c0x, cw[1] - c0y)
        // Example: C at 2 m gives radius 2.7 m, while C at 0.5 m is raised to 1.5 m and C at 5 m
        // is capped at 6 m.
        val r = max(1.5, min(6.0, 1.35 * cdW))

        // D 点：优先 lastDPos，无则用 dPointX/Y（车体系米，再转世界）
        val dp0 = st.lastDPos ?: (if (st.dPointSet) PointF(st.dPointX, st.dPointY) else null)
        val dpw = dp0?.let { carToWorld(it.x, it.y) }
        // D 的 8 格方位；无 D 或 0 格即 F 区
        val kD8v = if (dp0 != null) {
            var k = Math.round(atan2(dp0.x, dp0.y) * 57.2958 / 45).toInt()
            if (k > 4) k -= 8 else if (k < -4) k += 8
            k
        } else null
        val fzoneD = kD8v == null || kD8v == 0

        // ── F 区：明暗条纹（n≤36）+ 0 格高亮 + 分割线 + 外圈 + 刻度 ──
        if (fzoneD) {
            // Alternating stripes are drawn only for 36 or fewer cells. At 128 they would be too
            // thin to read.
            if (n <= 36) {
                for (i in 0 until n) {
                    wedge(vx, vy, r, canvas, fSx, rSx, fSy, rSy, i * secDeg - secDeg / 2.0, i * secDeg + secDeg / 2.0, rgba(0, 0, 0, if (i % 2 == 1) 0.16f else 0.07f))
                }
            }
            wedge(vx, vy, r, canvas, fSx, rSx, fSy, rSy, -secDeg / 2.0, +secDeg / 2.0, rgba(96, 230, 130, 0.3f))
            stroke.color = rgba(0, 0, 0, 0.3f); stroke.strokeWidth = 0.5f; stroke.pathEffect = null
            path.reset()
            var k = 0
            // Only boundaries around even-numbered cells get a spoke. For n = 8 that is ±22.5° and
            // ±112.5°, so the spokes bracket every second cell.
            while (k < n / 2.0) {
                val a = (k + 0.5) * secDeg
                for (av in doubleArrayOf(a, -a)) {
                    val p = pt(vx, fSx, rSx, vy, fSy, rSy, av, r)
                    path.moveTo(vx, vy); path.lineTo(p[0], p[1])
                }
                k += 2
            }
            canvas.drawPath(path, stroke)
            path.reset()
            var d = 0.0
            // The outline is a 73-point polygon traced every 5°, closing back at 360°.
            while (d <= 360.0) {
                val p = pt(vx, fSx, rSx, vy, fSy, rSy, d, r)
                if (d == 0.0) path.moveTo(p[0], p[1]) else path.lineTo(p[0], p[1])
                d += 5.0
            }
            canvas.drawPath(path, stroke)
            // 0°车头
            val p0 = pt(vx, fSx, rSx, vy, fSy, rSy, 0.0, r)
            val p1 = pt(vx, fSx, rSx, vy, fSy, rSy, 0.0, r * 1.12)
            stroke.color = rgba(40, 170, 80, 0.9f); stroke.strokeWidth = 0.75f
            canvas.drawLine(vx, vy, p0[0], p0[1], stroke)
            text.color = rgba(25, 140, 60, 0.95f); text.textSize = 10f; text.textAlign = Paint.Align.CENTER
            canvas.drawText("0°车头", p1[0], p1[1], text)
            text.color = rgba(0, 0, 0, 0.55f)
            text.textSize = 10f
            val p4 = pt(vx, fSx, rSx, vy, fSy, rSy, -90.0, r * 0.82)
            canvas.drawText("${n}格×${"%.1f".format(secDeg)}°/格", p4[0], p4[1], text)
            // 格号刻度
            val stepK = if (n > 48) 4 else if (n > 24) 2 else 1
            text.textSize = 8f
            // Integer division sets the labelled range. n = 36 covers −17..18, while n = 128 with
            // step 4 runs −63, −59, … up to 61.
            var kk = -(n - 1) / 2; while (kk <= n / 2) {
                if (kk != 0) {
                    val p2 = pt(vx, fSx, rSx, vy, fSy, rSy, kk * secDeg, r * 1.07)
                    text.color = rgba(0, 0, 0, 0.45f)
                    canvas.drawText("${if (kk > 0) "+" else ""}$kk", p2[0], p2[1], text)
                }
                kk += stepK
            }
        }

        // C 的方位角与所在格（边界 ±n/2 格；secQ.k 有值时覆盖）
        val rxC = cw[0] - c0x; val ryC = cw[1] - c0y
        // Bearing of C from the disc centre in degrees: 0 is forward and positive is to the right.
        val aCar = atan2(rxC * rwx + ryC * rwy, rxC * fwx + ryC * fwy) * 57.2958
        // Example with 10° cells: 14° gives floor(1.9) = 1, and 178° gives 18, which is ≥ 18 and
        // wraps to −18.
        var kC = floor((aCar + secDeg / 2) / secDeg).toInt(); if (kC >= n / 2.0) kC -= n
        val secK = secQ?.k; if (secK != null) kC = secK

        // ── F 区：以车尾锚点为心的 D 死区环（±0.5m）──
        if (st.dPointSet && dpw != null && fzoneD) {
            val bw = carToWorld(0.0, -0.43)!!   // 车体系 rear=(0,-0.43) → world
            val dpR = dp0!!
            val rd0 = hypot(dpR.x, dpR.y + 0.43)
            val bs = w2s(bw[0], bw[1])
            val rIn = max(0.0, rd0 - 0.5) * M.toDouble()
            val rOut = (0.5 + rd0) * M.toDouble()
            path.reset()
            // The outer circle winds clockwise and the inner one counter-clockwise. Under the
            // path's default winding fill this leaves a hole, so only the band is tinted. With rd0
            // below 0.5 m the whole disc is tinted.
            path.addCircle(bs[0], bs[1], rOut.toFloat(), Path.Direction.CW)
            if (rIn > 0) path.addCircle(bs[0], bs[1], rIn.toFloat(), Path.Direction.CCW)
            fill.color = rgba(150, 80, 255, 0.08f); canvas.drawPath(path, fill)
            stroke.pathEffect = DashPathEffect(floatArrayOf(3f, 3f), 0f)
            stroke.color = rgba(150, 80, 255, 0.35f); stroke.strokeWidth = 0.75f
            canvas.drawCircle(bs[0], bs[1], rOut.toFloat(), stroke)
            if (rIn > 0) canvas.drawCircle(bs[0], bs[1], rIn.toFloat(), stroke)
            stroke.pathEffect = null
            fill.color = rgba(150, 80, 255, 0.6f); canvas.drawCircle(bs[0], bs[1], 1.25f, fill)
            text.textSize = 7f; text.textAlign = Paint.Align.CENTER; text.color = rgba(120, 60, 220, 0.75f)
            canvas.drawText("死区环±0.50m", bs[0], bs[1] - rOut.toFloat() - 3f, text)
            canvas.drawText("B", bs[0] + 3.5f, bs[1] + 2f, text)
        }

        // ── 非 F 区：D0 盘 ──
        val d0w = st.lastD0Pos?.let { carToWorld(it.x, it.y) }
        if (st.dPointSet && dpw != null && !fzoneD && d0w != null) {
            val d0 = st.lastD0Pos!!
            val q0 = w2s(d0w[0], d0w[1])
            // The aim line runs 5 m (75 units) each way from D0 along the car's forward direction.
            val lm = (M * 5.0).toFloat()
            stroke.pathEffect = DashPathEffect(floatArrayOf(5f, 3f), 0f)
            stroke.color = rgba(150, 80, 255, 0.75f); stroke.strokeWidth = 0.8f
            canvas.drawLine(q0[0] + fSx * lm, q0[1] + fSy * lm, q0[0] - fSx * lm, q0[1] - fSy * lm, stroke)
            stroke.pathEffect = null
            text.textSize = 7.5f; text.textAlign = Paint.Align.CENTER; text.isFakeBoldText = true; text.color = rgba(120, 60, 220, 0.95f)
            canvas.drawText("D0瞄准线", q0[0] - fSx * lm, q0[1] - fSy * lm - 4f, text)
            text.isFakeBoldText = false
            val d0cW = hypot(cw[0] - d0w[0], cw[1] - d0w[1])
            // Example: C 2 m from D0 gives 2.7 m, or 40.5 units. The radius is clamped to 1.2..4.5
            // m before scaling.
            val rDz = max(1.2, min(4.5, 1.35 * d0cW)) * M.toDouble()
            if (n <= 36) {
                // Adding n before % 2 keeps the parity positive for negative k, since Kotlin's -1
                // % 2 is −1.
                for (k in -(n - 1) / 2..n / 2) {
                    wgD0(secDeg, q0, canvas, rDz, fSx, rSx, fSy, rSy, k,
                        rgba(0, 0, 0, if ((k + n) % 2 == 1) 0.16f else 0.07f))
                }
            }
            stroke.color = rgba(0, 0, 0, 0.3f); stroke.strokeWidth = 0.5f; stroke.pathEffect = null
            path.reset()
            var k = 0
            while (k < n / 2.0) {
                val a = (k + 0.5) * secDeg
                for (av in doubleArrayOf(a, -a)) {
                    val p = ptD0(q0, fSx, rSx, fSy, rSy, av, rDz)
                    path.moveTo(q0[0], q0[1]); path.lineTo(p[0], p[1])
                }
                k += 2
            }
            canvas.drawPath(path, stroke)
            path.reset()
            var d = 0.0
            while (d <= 360.0) {
                val p = ptD0(q0, fSx, rSx, fSy, rSy, d, rDz)
                if (d == 0.0) path.moveTo(p[0], p[1]) else path.lineTo(p[0], p[1])
                d += 5.0
            }
            canvas.drawPath(path, stroke)
            // 紫 F 在 D0 之后时，盘转 180°
            val d0fQ = st.lastD0F
            // When purple F lies behind D0 in car-frame y, the aim mark and Kc/Kf cells shift by
            // half the cells. For n = 36 that is 18 cells, or 180°.
            val kfOff = if (d0fQ != null && (d0fQ.y - d0.y) < 0) (n / 2.0).roundToInt() else 0
            val aAim = kfOff * secDeg
            val p0 = ptD0(q0, fSx, rSx, fSy, rSy, aAim, rDz)
            val p1 = ptD0(q0, fSx, rSx, fSy, rSy, aAim, rDz * 1.1f)
            stroke.color = rgba(40, 170, 80, 0.9f); stroke.strokeWidth = 0.75f
            canvas.drawLine(q0[0], q0[1], p0[0], p0[1], stroke)
            text.color = rgba(25, 140, 60, 0.95f); text.textSize = 7f; text.isFakeBoldText = true; text.textAlign = Paint.Align.CENTER
            canvas.drawText(if (kfOff != 0) "180°" else "0°", p1[0], p1[1], text)
            text.isFakeBoldText = false
            text.color = rgba(0, 0, 0, 0.55f)
            text.textSize = 7f
            val p4 = ptD0(q0, fSx, rSx, fSy, rSy, -90.0, rDz * 0.80f)
            canvas.drawText("D0盘${n}格×${"%.1f".format(secDeg)}°/格", p4[0], p4[1], text)
            val stepK = if (n > 48) 4 else if (n > 24) 2 else 1
            text.textSize = 6.5f
            var kk = -(n - 1) / 2; while (kk <= n / 2) {
                if (kk != 0) {
                    val p2 = ptD0(q0, fSx, rSx, fSy, rSy, kk * secDeg, rDz * 1.06f)
                    text.color = rgba(0, 0, 0, 0.45f)
                    canvas.drawText("${if (kk > 0) "+" else ""}$kk", p2[0], p2[1], text)
                }
                kk += stepK
            }
            // D0 盘 Kf / Kc 格高亮 + 同格/差格提示
            val d0SecQ = st.lastD0Sec
            if (d0SecQ != null) {
                // Kc and Kf are shifted by the same offset so they line up with the rotated aim.
                val kcS = d0SecQ.kc + kfOff
                val kfS = d0SecQ.kf + kfOff
                wgD0(secDeg, q0, canvas, rDz, fSx, rSx, fSy, rSy, kfS, rgba(204, 136, 255, 0.3f))
                wgD0(secDeg, q0, canvas, rDz, fSx, rSx, fSy, rSy, kcS, rgba(255, 200, 0, 0.26f))
                text.textSize = 7.5f; text.isFakeBoldText = true; text.textAlign = Paint.Align.CENTER
                // The cell difference is wrapped into ±n/2. For example, with n = 36, kcS 17 and
                // kfS −17 differ by 34, which wraps to −2 and shows "差2格".
                var dKC = kcS - kfS
                if (dKC > n / 2.0) dKC -= n
                else if (dKC < -n / 2.0) dKC += n
                val ovD0 = dKC == 0
                val pTx = (q0[0] + fSx * rDz * 1.28f).toFloat()
                val pTy = (q0[1] + fSy * rDz * 1.28f).toFloat()
                text.color = if (ovD0) rgba(40, 150, 60, 0.95f) else rgba(120, 60, 220, 0.95f)
                canvas.drawText(if (ovD0) "同格·直行" else "差${kotlin.math.abs(dKC)}格·转向", pTx, pTy, text)
                text.isFakeBoldText = false
                text.textSize = 6.5f; text.color = rgba(120, 60, 220, 0.75f)
                canvas.drawText("同格=直行·出格=转向", pTx, pTy + 8f, text)
            }
            // D 在 ±4 格（正后方）：D0 盘上的原地转向区
            if (kD8v == 4 || kD8v == -4) {
                val zfD4 = st.lastZoneFlags
                val dxC4 = cw[0] - d0w[0]; val dyC4 = cw[1] - d0w[1]
                val rFwd4 = dxC4 * rwx + dyC4 * rwy; val fFwd4 = dxC4 * fwx + dyC4 * fwy
                // Bearing of C seen from D0 along the car axes. Beyond ±150° it falls in the
                // 150°..210° in-place-turn wedge, with positive angles on the right side.
                val aC0w = Math.atan2(rFwd4, fFwd4) * 180.0 / Math.PI
                // A zoneFlags str value decides whether the wedge is a hit. Whether the right or
                // left label lights up still depends on the sign of aC0w.
                val strHit = zfD4?.str ?: (aC0w > 150.0 || aC0w < -150.0)
                val strHitR = if (zfD4 != null) zfD4.str && aC0w > 150.0 else aC0w > 150.0
                val strHitL = if (zfD4 != null) zfD4.str && aC0w < -150.0 else aC0w < -150.0
                wgD0a(q0, rDz, canvas, fSx, rSx, fSy, rSy, -150.0, 150.0, rgba(60, 180, 90, 0.1f))
                wgD0a(q0, rDz, canvas, fSx, rSx, fSy, rSy, 150.0, 210.0,
                    if (strHit) rgba(230, 60, 60, 0.3f) else rgba(230, 60, 60, 0.12f))
                zLD4(rDz, canvas, q0, fSx, rSx, fSy, rSy, -25.0, "行驶转向区", rgba(40, 140, 75, 0.85f), false)
                zLD4(rDz, canvas, q0, fSx, rSx, fSy, rSy, 160.0, "右原地转向区" + (if (strHitR) "·C入区" else ""), if (strHitR) rgba(210, 40, 40, 1f) else rgba(200, 60, 60, 0.85f), true)
                zLD4(rDz, canvas, q0, fSx, rSx, fSy, rSy, -160.0, "左原地转向区" + (if (strHitL) "·C入区" else ""), if (strHitL) rgba(210, 40, 40, 1f) else rgba(200, 60, 60, 0.85f), true)
            }
            // 其余方位：主盘上的强力转向区 / 后退区 / 行驶转向区
            if (kD8v != 4 && kD8v != -4) {
                val zf = st.lastZoneFlags
                // Without flags, cell ranges decide: the first and second quarters of the n cells.
                // With the default 128 cells of 2.8125°, cells 0..31 span 0°..~88.6° and cells
                // 32..63 span ~88.6°..~178.6°.
                val strHit = zf?.str ?: (kC in 0 until n / 4)
                val revHit = st.lastRevSec?.hit ?: (kC in n / 4 until n / 2)
                wedge(vx, vy, r, canvas, fSx, rSx, fSy, rSy, 0.0, 90.0,
                    if (strHit) rgba(230, 60, 60, 0.3f) else rgba(230, 60, 60, 0.12f))
                wedge(vx, vy, r, canvas, fSx, rSx, fSy, rSy, 90.0, 180.0, rgba(80, 140, 255, if (revHit) 0.30f else 0.12f))
                wedge(vx, vy, r, canvas, fSx, rSx, fSy, rSy, 180.0, 360.0, rgba(60, 180, 90, 0.07f))
                zLbl(canvas, vx, fSx, rSx, vy, fSy, rSy, 45.0, r, "强力转向区" + (if (strHit) "·C入区" else ""),
                    if (strHit) rgba(210, 40, 40, 1f) else rgba(200, 60, 60, 0.85f), true)
                zLbl(canvas, vx, fSx, rSx, vy, fSy, rSy, 135.0, r, "后退区" + (if (revHit) "·C入区" else ""),
                    if (revHit) rgba(30, 90, 220, 1f) else rgba(60, 110, 220, 0.85f), true)
                zLbl(canvas, vx, fSx, rSx, vy, fSy, rSy, 270.0, r, "行驶转向区", rgba(40, 140, 75, 0.85f), false)
            }
            // 紫 F + 死区重叠标记
            val d0fW = st.lastD0F?.let { carToWorld(it.x, it.y) }
            if (d0fW != null) {
                val d0f = st.lastD0F!!
                val pfs = w2s(d0fW[0], d0fW[1])
                stroke.pathEffect = DashPathEffect(floatArrayOf(1.5f, 2.5f), 0f)
                stroke.color = rgba(204, 136, 255, 0.4f); stroke.strokeWidth = 0.6f
                canvas.drawLine(q0[0], q0[1], pfs[0], pfs[1], stroke)
                stroke.pathEffect = null
                fill.color = rgba(204, 136, 255, 0.35f); canvas.drawCircle(pfs[0], pfs[1], 5.5f, fill)
                fill.color = hex("#CC88FF"); canvas.drawCircle(pfs[0], pfs[1], 3f, fill)
                text.textSize = 7.5f; text.isFakeBoldText = true; text.textAlign = Paint.Align.LEFT
                // Forward or reverse is read from purple F's car-frame y relative to D0.
                canvas.drawText(if (d0f.y - d0.y >= 0) "前进F" else "后退F", pfs[0] + 4.5f, pfs[1] - 3.5f, text)
                text.isFakeBoldText = false
                if (d0f.inDz) {
                    text.textSize = 7f; text.isFakeBoldText = true; text.color = rgba(190, 60, 220, 0.95f)
                    canvas.drawText("死区重叠·方向保持", q0[0] + 6f, q0[1] + 11f, text)
                    text.isFakeBoldText = false
                }
            }
        }

        // ── 各点 0.6m 死区圆 + 两两重叠标记 ──
        // 0.6 m is 9 units. The radius is fixed in design units, so it zooms with the view.
        val dzRadiusM = 0.6   // 死区半径 0.6m
        val dzRadius = (M * dzRadiusM).toFloat()
        val dzPts = ArrayList<DzP>()   // 屏幕圆心 + 标签
        // Each non-null point is drawn and recorded, so the overlap pass below compares only the
        // circles actually shown.
        fun addDz(p: FloatArray?, name: String, r: Int, g: Int, b: Int) {
            if (p == null) return
            fill.color = rgba(r, g, b, 0.1f)
            canvas.drawCircle(p[0], p[1], dzRadius, fill)
            stroke.color = rgba(r, g, b, 0.85f); stroke.strokeWidth = 1f; stroke.pathEffect = null
            canvas.drawCircle(p[0], p[1], dzRadius, stroke)
            dzPts.add(DzP(p[0], p[1], name, Color.rgb(r, g, b)))
        }
        val cpZ = w2s(cw[0], cw[1])
        addDz(cpZ, "C", 255, 190, 0)
        val dZpos = if (st.dPointSet && dpw != null) w2s(dpw[0], dpw[1]) else null
        addDz(dZpos, "D", 0, 170, 180)
        // D0 and purple F get circles only outside the F zone, and F only inside it, so F never
        // overlaps-tests against D0.
        val d0pDz = if (!fzoneD) st.lastD0Pos else null   // F 区时不画 D0 死区
        val d0DzW = d0pDz?.let { carToWorld(it.x, it.y) }
        addDz(d0DzW?.let { w2s(it[0], it[1]) }, "D0", 150, 80, 255)
        val d0fDz = if (!fzoneD) st.lastD0F else null
        addDz(d0fDz?.let { carToWorld(it.x, it.y) }?.let { w2s(it[0], it[1]) }, "紫F", 204, 136, 255)
        val fpDz = st.lastFPos
        addDz((if (fzoneD && fpDz != null) carToWorld(fpDz.x, fpDz.y) else null)?.let { w2s(it[0], it[1]) }, "F", 230, 110, 20)
        text.textSize = 6.5f; text.isFakeBoldText = true; text.textAlign = Paint.Align.LEFT
        text.color = rgba(200, 140, 0, 0.95f)
        canvas.drawText("C死区0.6m", cpZ[0] + 4f, cpZ[1] - dzRadius - 2f, text)
        if (dZpos != null) {
            text.color = rgba(0, 130, 140, 0.9f)
            canvas.drawText("D死区0.6m", dZpos[0] + 4f, dZpos[1] + dzRadius + 7f, text)
        }
        if (d0DzW != null) {
            val d0DzPx = w2s(d0DzW[0], d0DzW[1])
            text.color = rgba(150, 60, 220, 0.95f)
            canvas.drawText("D0死区0.6m", d0DzPx[0] + 4f, d0DzPx[1] - dzRadius - 3f, text)
        }
        text.isFakeBoldText = false
        // 重叠：≥2r 或几乎同点不画；否则画透镜形交集，d≤r 时加深
        for (i in dzPts.indices) for (j in i + 1 until dzPts.size) {
            val da = dzPts[i]; val db = dzPts[j]
            val d = hypot((da.x - db.x).toDouble(), (da.y - db.y).toDouble())
            // Circles 18 or more units apart do not meet. Coincident centres are skipped rather
            // than drawing a full disc.
            if (d >= 2 * dzRadius || d <= 0.01) continue
            val ang = atan2((db.y - da.y).toDouble(), (db.x - da.x).toDouble())
            val ah = kotlin.math.acos(min(1.0, d / (2 * dzRadius)))
            path.reset()
            // The first arc runs on circle a between the two intersection points. The arc on
            // circle b starts exactly where the first one ends (b − r·u(ang − ah) = a + r·u(ang +
            // ah)), so the lens closes without a gap.
            path.arcTo(RectF(da.x - dzRadius, da.y - dzRadius, da.x + dzRadius, da.y + dzRadius),
                Math.toDegrees(ang - ah).toFloat(), Math.toDegrees(2 * ah).toFloat(), false)
            path.arcTo(RectF(db.x - dzRadius, db.y - dzRadius, db.x + dzRadius, db.y + dzRadius),
                Math.toDegrees(Math.PI + ang - ah).toFloat(), Math.toDegrees(2 * ah).toFloat(), false)
            path.close()
            val firm = d <= dzRadius
            fill.color = rgba(235, 60, 90, if (firm) 0.45f else 0.22f)
            canvas.drawPath(path, fill)
            stroke.color = if (firm) rgba(220, 30, 70, 0.95f) else rgba(235, 60, 90, 0.55f)
            stroke.strokeWidth = if (firm) 1f else 0.6f
            canvas.drawPath(path, stroke)
            text.textSize = 7f; text.isFakeBoldText = true; text.textAlign = Paint.Align.CENTER; text.color = rgba(210, 20, 60, 1f)
            canvas.drawText("${da.name}+${db.name}死区${if (firm) "重合" else "重叠"}", (da.x + db.x) / 2, (da.y + db.y) / 2 - 5f, text)
            text.isFakeBoldText = false
        }

        // ── 车头碰撞区（车头前方宽 ±0.3m 的长条）──
        val rC8 = r + 0.6; val noseHalfW = 0.30
        val zfN = st.lastZoneFlags
        val noseHit = zfN?.nose ?: run {
            // 无标志时：C 在车头前方且横向偏移 ≤0.3m 即命中
            val cxWl = sin(Math.toRadians(aCar)) * cdW
            val cyWl = cos(Math.toRadians(aCar)) * cdW
            cyWl > 0 && kotlin.math.abs(cxWl) <= noseHalfW
        }
        val nA = cfP(vx, fSx, rSx, vy, fSy, rSy, -noseHalfW, 0.0)
        val nB = cfP(vx, fSx, rSx, vy, fSy, rSy, noseHalfW, 0.0)
        val nC = cfP(vx, fSx, rSx, vy, fSy, rSy, noseHalfW, rC8)
        val nD = cfP(vx, fSx, rSx, vy, fSy, rSy, -noseHalfW, rC8)
        path.reset()
        path.moveTo(nA[0], nA[1]); path.lineTo(nB[0], nB[1]); path.lineTo(nC[0], nC[1]); path.lineTo(nD[0], nD[1]); path.close()
        fill.color = rgba(240, 140, 30, if (noseHit) 0.40f else 0.16f)
        canvas.drawPath(path, fill)
        stroke.color = if (noseHit) rgba(230, 110, 10, 0.95f) else rgba(240, 140, 30, 0.70f)
        stroke.strokeWidth = if (noseHit) 1f else 0.65f; stroke.pathEffect = null
        canvas.drawPath(path, stroke)
        val pnL = cfP(vx, fSx, rSx, vy, fSy, rSy, 0.0, rC8 + 0.35)
        text.textSize = 7f; text.isFakeBoldText = true; text.textAlign = Paint.Align.CENTER
        text.color = if (noseHit) rgba(220, 90, 0, 1f) else rgba(230, 130, 20, 0.9f)
        canvas.drawText("车头碰撞区" + if (noseHit) "·双倍PID" else "", pnL[0], pnL[1], text)
        text.isFakeBoldText = false

        // ── 锁定线 + 指令航向标签 (lastLockYaw + lastLockOn + lastADeg) ──
        val lky0 = st.lastLockYaw
        if (lky0 != null) {
            // Wrapped into ±180°. For example, a lock of 170° with a yaw of −170° gives 340°,
            // which becomes −20°.
            var dLk = lky0 - st.carYaw   // 指令航向 − 当前航向，归一到 ±180°
            while (dLk > 180) dLk -= 360; while (dLk < -180) dLk += 360
            // The line is drawn at −dLk in car-relative angles. A difference of −20° puts the
            // arrow 20° to the right. It spans 1.3 r on both sides of the centre.
            val sAng = -dLk
            val pA = pt(vx, fSx, rSx, vy, fSy, rSy, sAng, -r * 1.30)
            val pB = pt(vx, fSx, rSx, vy, fSy, rSy, sAng, +r * 1.30)
            val locked = st.lastLockOn
            // A round cap is set for the thick line and reset to BUTT at the end, since stroke is
            // shared.
            stroke.strokeCap = Paint.Cap.ROUND
            stroke.color = if (locked) rgba(220, 60, 160, 0.30f) else rgba(240, 140, 30, 0.30f)
            stroke.strokeWidth = 4.5f; stroke.pathEffect = if (locked) null else DashPathEffect(floatArrayOf(4f, 3f), 0f)
            canvas.drawLine(pA[0], pA[1], pB[0], pB[1], stroke)
            stroke.pathEffect = null
            stroke.color = if (locked) rgba(235, 30, 175, 1f) else rgba(250, 150, 30, 1f)
            stroke.strokeWidth = 2f
            canvas.drawLine(pA[0], pA[1], pB[0], pB[1], stroke)
            // 实心三角箭头
            val aScr = atan2((pB[1] - pA[1]).toDouble(), (pB[0] - pA[0]).toDouble())
            fill.color = if (locked) rgba(235, 30, 175, 1f) else rgba(250, 150, 30, 1f)
            path.reset()
            path.moveTo((pB[0] + cos(aScr) * 6.5).toFloat(), (pB[1] + sin(aScr) * 6.5).toFloat())
            path.lineTo((pB[0] + cos(aScr + 2.55) * 6.0).toFloat(), (pB[1] + sin(aScr + 2.55) * 6.0).toFloat())
            path.lineTo((pB[0] + cos(aScr - 2.55) * 6.0).toFloat(), (pB[1] + sin(aScr - 2.55) * 6.0).toFloat())
            path.close()
            canvas.drawPath(path, fill)
            text.textSize = 8f; text.isFakeBoldText = true; text.textAlign = Paint.Align.CENTER
            text.color = if (locked) rgba(200, 30, 140, 1f) else rgba(210, 110, 20, 1f)
            canvas.drawText((if (locked) "锁定航向" else "指令航向") + "${"%.1f".format(st.lastLockYaw)}°", pB[0], pB[1] - 4f, text)
            if (st.lastADeg != null) {
                text.textSize = 7.5f; text.color = rgba(0, 120, 130, 1f)
                canvas.drawText("D方位${"%.1f".format(st.lastADeg)}°", pA[0], pA[1] + 10f, text)
            }
            text.isFakeBoldText = false
            stroke.strokeCap = Paint.Cap.BUTT
        }

        // ── F 区：D 所在格及相邻格高亮 ──
        if (st.dPointSet && dpw != null && fzoneD) {
            val rxD = dpw[0] - c0x; val ryD = dpw[1] - c0y
            val rFwd = rxD * rwx + ryD * rwy; val fFwd = rxD * fwx + ryD * fwy
            val aD = atan2(rFwd, fFwd) * 57.2958
            // Same cell formula as C. lastDSec replaces the result when it is set.
            var kD = floor((aD + secDeg / 2) / secDeg).toInt(); if (kD >= n / 2.0) kD -= n
            if (st.lastDSec != null) kD = st.lastDSec!!   // 外部给定的 D 格优先
            wD(secDeg, vx, vy, r, canvas, fSx, rSx, fSy, rSy, kD - 1, rgba(0, 190, 190, 0.22f))
            wD(secDeg, vx, vy, r, canvas, fSx, rSx, fSy, rSy, kD + 1, rgba(0, 190, 190, 0.22f))
            wD(secDeg, vx, vy, r, canvas, fSx, rSx, fSy, rSy, kD, rgba(0, 190, 190, 0.30f))
            val dp = w2s(dpw[0], dpw[1])
            fill.color = rgba(0, 170, 180, 0.9f); canvas.drawCircle(dp[0], dp[1], 1.5f, fill)
            text.textSize = 8f; text.textAlign = Paint.Align.LEFT
            canvas.drawText("D(格${if (kD >= 0) "+" else ""}$kD)", dp[0] + 2.5f, dp[1] + 5.5f, text)
        }

        // ── C 格高亮（secQ.ax≠0 时不显示格号）+ F 格标注 ──
        val kShow: Int? = if (secQ != null && secQ.ax != 0) null else kC
        if (kShow != null && fzoneD) wedge(vx, vy, r, canvas, fSx, rSx, fSy, rSy, kShow * secDeg - secDeg / 2, kShow * secDeg + secDeg / 2, rgba(255, 200, 0, 0.22f))
        // F is used only in the F zone. Outside it, this null also suppresses the F 8-cell label
        // and turns the EDF "F无解" suffix off.
        val fP = if (fzoneD) st.lastFPos else null
        val fPw = fP?.let { carToWorld(it.x, it.y) }
        if (fP != null && fPw != null) {
            val rxF = fPw[0] - c0x; val ryF = fPw[1] - c0y
            val aF = atan2(rxF * rwx + ryF * rwy, rxF * fwx + ryF * fwy) * 57.2958
            var kF = floor((aF + secDeg / 2) / secDeg).toInt(); if (kF >= n / 2.0) kF -= n
            wedge(vx, vy, r, canvas, fSx, rSx, fSy, rSy, kF * secDeg - secDeg / 2, kF * secDeg + secDeg / 2, rgba(230, 110, 20, 0.28f))
            val fp = w2s(fPw[0], fPw[1])
            stroke.pathEffect = DashPathEffect(floatArrayOf(1f, 2f), 0f)
            stroke.color = rgba(210, 95, 15, 0.8f); stroke.strokeWidth = 0.75f
            canvas.drawLine(vx, vy, fp[0], fp[1], stroke)
            stroke.pathEffect = null
            fill.color = hex("#E06010"); canvas.drawCircle(fp[0], fp[1], 2.5f, fill)
            text.textSize = 8f; text.textAlign = Paint.Align.LEFT
            // The label shows the side and the absolute bearing of F. For example, −35° shows as
            // left 35° with its signed cell.
            canvas.drawText("F→" + (if (aF >= 0) "右" else "左") + "${"%.0f".format(kotlin.math.abs(aF))}°·格" + "${if (kF >= 0) "+" else ""}$kF", fp[0] + 4f, fp[1] - 4f, text)
        }
        // C→车心 虚线 + 方位标签
        val cp = w2s(cw[0], cw[1])
        stroke.pathEffect = DashPathEffect(floatArrayOf(3f, 2.5f), 0f)
        stroke.color = rgba(0, 0, 0, 0.55f); stroke.strokeWidth = 0.75f
        canvas.drawLine(vx, vy, cp[0], cp[1], stroke)
        stroke.pathEffect = null
        // The C bearing label is drawn only in the F zone. The dashed line above is drawn in both
        // cases.
        if (fzoneD) { text.color = hex("#1A1A1A"); text.textSize = 10f; text.textAlign = Paint.Align.LEFT
            canvas.drawText("C点→" + (if (aCar >= 0) "右" else "左") + "${"%.0f".format(kotlin.math.abs(aCar))}°·格" + (if (kShow == null) "轴" else "${if (kC >= 0) "+" else ""}$kC"), (vx + cp[0]) / 2 + 4f, (vy + cp[1]) / 2 - 3f, text) }

        // ── 8 格环（分割线在 ±22.5° 等处）──
        val rBody = rC8   // r + 0.6 m
        stroke.color = rgba(0, 180, 180, 0.45f); stroke.strokeWidth = 0.75f; stroke.pathEffect = null
        for (i in 0 until 8) {
            val p = pt(vx, fSx, rSx, vy, fSy, rSy, i * 45.0 + 22.5, rBody)
            canvas.drawLine(vx, vy, p[0], p[1], stroke)
        }
        path.reset()
        var dd = 0.0
        while (dd <= 360.0) { val p = pt(vx, fSx, rSx, vy, fSy, rSy, dd, rBody); if (dd == 0.0) path.moveTo(p[0], p[1]) else path.lineTo(p[0], p[1]); dd += 5.0 }
        canvas.drawPath(path, stroke)

        // ── C/F/D 的 8 格号标签 ──
        val dq8 = st.lastDPos ?: (if (st.dPointSet) PointF(st.dPointX, st.dPointY) else null)
        val dq8w = dq8?.let { carToWorld(it.x, it.y) }
        val d8ok = st.dPointSet && dq8w != null
        val kC8l = k8of(rwx, rwy, fwx, fwy, rxC, ryC)
        val kF8l = fPw?.let { k8of(rwx, rwy, fwx, fwy, it[0] - c0x, it[1] - c0y) }
        // lastKd8 is preferred, but only when dPointSet is true and D has finite world
        // coordinates.
        val kD8l = if (d8ok) st.lastKd8 ?: k8of(rwx, rwy, fwx, fwy, dq8w[0] - c0x, dq8w[1] - c0y) else null
        text.textSize = 9f; text.textAlign = Paint.Align.LEFT
        text.color = rgba(200, 140, 0, 0.95f)
        // Labels sit at staggered radii (+0.12, +0.38 and +0.64 m) so C, F and D stay readable
        // when they share a cell.
        val pC8 = pt(vx, fSx, rSx, vy, fSy, rSy, kC8l * 45.0, rBody + 0.12)
        canvas.drawText("C8格$kC8l", pC8[0] - 7f, pC8[1], text)
        if (kF8l != null) {
            text.color = hex("#E06010")
            val pF8 = pt(vx, fSx, rSx, vy, fSy, rSy, kF8l * 45.0, rBody + 0.38)
            canvas.drawText("F8格$kF8l", pF8[0] - 7f, pF8[1], text)
        }
        if (kD8l != null) {
            text.color = rgba(0, 150, 160, 0.95f)
            val pD8 = pt(vx, fSx, rSx, vy, fSy, rSy, kD8l * 45.0, rBody + 0.64)
            canvas.drawText("D8格$kD8l", pD8[0] - 7f, pD8[1], text)
        }

        // ── D→车心 虚线；F 区时再画过 D 的车头朝向线；EDF 提示 ──
        val edq = st.lastEdf
        // The dashed D line needs only lastDPos, even when dPointSet is false, unlike the D
        // markers above.
        val dq = st.lastDPos ?: (if (st.dPointSet) PointF(st.dPointX, st.dPointY) else null)
        val dqw = dq?.let { carToWorld(it.x, it.y) }
        if (dqw != null) {
            val dqp = w2s(dqw[0], dqw[1])
            stroke.pathEffect = DashPathEffect(floatArrayOf(2f, 2f), 0f)
            stroke.color = rgba(0, 150, 160, 0.7f); stroke.strokeWidth = 0.75f
            canvas.drawLine(vx, vy, dqp[0], dqp[1], stroke)
            stroke.pathEffect = null
            if (fzoneD) {
                // In the F zone, an 8 m line (120 units each way) along the car's forward
                // direction passes through D.
                val exm = (M * 8.0).toFloat()
                stroke.pathEffect = DashPathEffect(floatArrayOf(5f, 3f), 0f)
                stroke.color = rgba(40, 120, 230, 0.65f); stroke.strokeWidth = 0.6f
                canvas.drawLine(dqp[0] + fSx * exm, dqp[1] + fSy * exm, dqp[0] - fSx * exm, dqp[1] - fSy * exm, stroke)
                stroke.pathEffect = null
            }
        }
        // Shown when the phase is known and is positive or F exists. Because it is drawn in the
        // zoomed canvas, the text moves with pan and zoom.
        if (edq != null && edq.ph != null && (edq.ph > 0 || fP != null)) {
            text.color = hex("#444444"); text.textSize = 7f; text.textAlign = Paint.Align.LEFT
            canvas.drawText("EDF相位${edq.ph}${if (edq.danger) "·危险" else ""}${if (edq.cfal) "·CF对齐" else ""}${if (fP == null && fzoneD) "·F无解" else ""}", 4f, 9f, text)
        }
    }
}
