/*
 * Draws a navigation arrow at the view's centre that animates on every frame and switches to an
 * alert look while any detection box overlaps its hit area. updateBoxes stores the boxes and calls
 * recomputeCollision, which sets the shared colliding, obstacleLeft and obstacleRight flags that
 * onDraw reads. onSizeChanged must run first: it builds the geometry, paths, shaders and hit
 * rectangle, and it sets viewStart, without which onDraw draws nothing. Animation phases come from
 * SystemClock.uptimeMillis measured against viewStart, or against collideStart while colliding.
 */
package com.dalmelin.yolo.ui.activity

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin

/**
 * 车头指示器：画面中心的导航箭头。
 *
 * 某个检测框与箭头命中区相交（且距离未知或 ≤ DANGER_DISTANCE_M）即判碰撞：箭头变色、
 * 左右抖动并外扩脉冲环；命中目标中心在箭头左侧时在右侧贴出转向提示箭头，在右侧时贴在左侧。
 */
class DrivingArrowView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

  // 视图中心。
  private var cx = 0f
  private var cy = 0f
  /**
   * All geometry comes from the shorter view side in onSizeChanged and stays zero until the first
   * layout.
   */
  private var arrowW = 0f
  private var arrowH = 0f
  private var topY = 0f
  private var bottomY = 0f
  private var haloR = 0f

  // 常驻资源。
  private val outerPath = Path()
  private val innerPath = Path()   // 内轮廓
  /**
   * Collision area, 94% of the arrow width and inset 4% at the top and 5% at the bottom. Box rects
   * are compared with it directly, so they must use this view's pixel coordinates.
   */
  private val hitRect = RectF()

  /**
   * Each shader pair holds a normal and an alert variant. They are rebuilt on resize because they
   * bake in absolute centre coordinates, and onDraw picks one by colliding.
   */
  private var fillNormal: LinearGradient? = null
  private var fillAlert: LinearGradient? = null
  private var glowNormal: RadialGradient? = null
  private var glowAlert: RadialGradient? = null
  private var baseNormal: RadialGradient? = null
  private var baseAlert: RadialGradient? = null
  private var sweepArcShader: SweepGradient? = null

  private var boxes: List<OverlayView.ScreenBox> = emptyList()

  private var obstacleLeft = false   // 命中目标中心在箭头左侧（转向箭贴在右侧）
  /**
   * Both flags can be true when hits lie on both sides; onDraw then draws both turn arrows.
   */
  private var obstacleRight = false

  fun updateBoxes(newBoxes: List<OverlayView.ScreenBox>) {
    boxes = newBoxes
    val was = colliding
    recomputeCollision()
    // collideStart resets only on the rising edge, so tc restarts from zero and the turn arrows'
    // pop-in replays once per new collision.
    if (colliding && !was) collideStart = SystemClock.uptimeMillis()
    invalidate()
  }

  private fun recomputeCollision() {
    // Before layout hitRect is still empty, so every flag is cleared instead of testing against
    // it.
    if (width == 0 || height == 0) {
      colliding = false
      obstacleLeft = false
      obstacleRight = false
      return
    }
    // 与命中区相交，且距离未知或不超过危险距离。
    val obstacles = boxes.filter {
      val d = it.dist
      // A null distance counts as a hit. With a 4 m limit, an overlapping box at 3.5 m collides,
      // but one at 5 m is ignored even though it overlaps.
      RectF.intersects(it.rect, hitRect) && (d == null || d <= DANGER_DISTANCE_M)
    }
    colliding = obstacles.isNotEmpty()
    // 朝向侧 = 各目标中心相对箭头中线。
    obstacleLeft = obstacles.any { (it.rect.left + it.rect.right) / 2f < cx }
    // The >= puts a box centred exactly on cx on the right side only.
    obstacleRight = obstacles.any { (it.rect.left + it.rect.right) / 2f >= cx }
  }

  /**
   * viewStart is set once, so resizing does not restart the cruise animation phase.
   */
  private var viewStart = 0L
  private var collideStart = 0L

  private var colliding = false

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    cx = w / 2f
    cy = h / 2f
    // For a 1080×1920 view, base is 1080, arrowW 178.2, arrowH about 192.5 and haloR about 210.3.
    val base = minOf(w, h).toFloat()
    arrowW = base * 0.165f
    arrowH = arrowW * 1.08f
    haloR = arrowW * 1.18f
    topY = cy - arrowH / 2f
    bottomY = cy + arrowH / 2f
    buildNavArrowPath(outerPath, cx, cy, arrowW, arrowH)
    // 内轮廓：形状相同、尺寸 0.44 倍，中心上移 4.5% 高。
    buildNavArrowPath(innerPath, cx, cy - arrowH * 0.045f, arrowW * 0.44f, arrowH * 0.44f)
    if (viewStart == 0L) viewStart = SystemClock.uptimeMillis()

    // Shaders hold absolute coordinates, so they are recreated here whenever the centre moves.
    fillNormal = LinearGradient(cx, topY, cx, bottomY, NORMAL_TOP, NORMAL_BOTTOM, Shader.TileMode.CLAMP)
    fillAlert = LinearGradient(cx, topY, cx, bottomY, ALERT_TOP, ALERT_BOTTOM, Shader.TileMode.CLAMP)
    glowNormal = RadialGradient(cx, cy, haloR, withAlpha(NORMAL_GLOW, 96), android.graphics.Color.TRANSPARENT, Shader.TileMode.CLAMP)
    glowAlert = RadialGradient(cx, cy, haloR, withAlpha(ALERT_GLOW, 0xAF), android.graphics.Color.TRANSPARENT, Shader.TileMode.CLAMP)
    baseNormal = RadialGradient(cx, cy, arrowW * 0.95f, withAlpha(0x2F9DFF, 22), withAlpha(0x2F9DFF, 0), Shader.TileMode.CLAMP)
    baseAlert = RadialGradient(cx, cy, arrowW * 0.95f, withAlpha(0xFF3B30, 60), withAlpha(0xFF3B30, 0), Shader.TileMode.CLAMP)
    // 顺时针反光弧：透明→亮→透→亮→透 错开。Canvas 用 y 向下坐标，
    // 顺时针旋转 = 画布角度增加。
    val arcColors = intArrayOf(
      0x3FC9EF, withAlpha(0xE63FC9EF.toInt(), 0xFF), 0x3FC9EF,
      0x3FC9EF, 0x3FC9EF, withAlpha(0xE63FC9EF.toInt(), 0xFF),
      0x3FC9EF, 0x3FC9EF,
    )
    // RGB 0x3FC9EF with a zero alpha byte is transparent. Opaque stops at 0.07 and 0.57 give two
    // bright streaks half a turn apart, which onDraw rotates.
    sweepArcShader = SweepGradient(cx, cy, arcColors, floatArrayOf(0f, 0.07f, 0.15f, 0.50f, 0.50f, 0.57f, 0.65f, 1f))
    sweepArcPaint.shader = sweepArcShader
    sweepArcPaint.strokeWidth = arrowW * 0.035f
    outerStrokePaint.strokeWidth = arrowW * 0.03f
    hitRect.set(
      cx - arrowW / 2f * 0.94f, topY + arrowH * 0.04f,
      cx + arrowW / 2f * 0.94f, bottomY - arrowH * 0.05f,
    )
    // Recomputed because the hit area moved while the stored boxes did not. A collision that
    // starts here starts its clock too, as in updateBoxes.
    val was = colliding
    recomputeCollision()
    if (colliding && !was) collideStart = SystemClock.uptimeMillis()
  }

  // 导航箭头轮廓：尖端朝上，底边中间内凹。
  private fun buildNavArrowPath(path: Path, ax: Float, ay: Float, aw: Float, ah: Float) {
    // The tip sits at the top centre. Each side is a cubic that bulges out to the full half width
    // just above the base.
    val tipY = ay - ah / 2f
    val botY = ay + ah / 2f
    val hw = aw / 2f
    path.reset()
    path.moveTo(ax, tipY)
    path.cubicTo(ax + hw * 0.18f, tipY + ah * 0.06f, ax + hw, ay + ah * 0.02f, ax + hw, botY - ah * 0.12f)
    path.quadTo(ax + hw * 0.96f, botY - ah * 0.01f, ax + hw * 0.55f, botY - ah * 0.045f)
    // The middle control point lies higher than its endpoints, pulling the base centre upward into
    // a notch.
    path.quadTo(ax, botY - ah * 0.13f, ax - hw * 0.55f, botY - ah * 0.045f)
    path.quadTo(ax - hw * 0.96f, botY - ah * 0.01f, ax - hw, botY - ah * 0.12f)
    path.cubicTo(ax - hw, ay + ah * 0.02f, ax - hw * 0.18f, tipY + ah * 0.06f, ax, tipY)
    path.close()
  }

  // 画动画：全在 onDraw 里按 uptimeMillis 算，不建 ObjectAnimator。
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // viewStart stays zero until onSizeChanged has built the paths and shaders, so this guard also
    // prevents drawing with null shaders.
    if (width == 0 || height == 0 || viewStart == 0L) return
    val t = (SystemClock.uptimeMillis() - viewStart) / 1000f
    // tc counts seconds since the current collision started and is only meaningful while
    // colliding.
    val tc = if (colliding) (SystemClock.uptimeMillis() - collideStart) / 1000f else 0f

    // 呼吸摇摆只在正常巡航；碰撞改为左右抖动。
    val dy = if (colliding) 0f else sin(t * 5.340708f) * arrowW * 0.06f
    val wig = if (colliding) sin(tc * 119.38052f) else 0f
    val dx = wig * arrowW * 0.028f

    canvas.save()
    // Only the arrow group is offset; the turn arrows are drawn after the restore so they do not
    // shake.
    canvas.translate(dx, dy)

    // ① 底层径向渐变圆。
    basePaint.shader = if (colliding) baseAlert else baseNormal
    canvas.drawCircle(cx, cy, arrowW * 0.95f, basePaint)

    // ② 反光弧层（正常巡航）：两段亮条顺时针扫光。
    if (!colliding) {
      // The shader turns 55° per second, so the two streaks circle the halo about every 6.5 s.
      sweepMatrix.setRotate((t * 55f) % 360f, cx, cy)
      sweepArcShader?.setLocalMatrix(sweepMatrix)
      canvas.drawCircle(cx, cy, haloR, sweepArcPaint)
    }

    // ③ 椭圆软阴影。
    val shadowT = bottomY + arrowW * 0.16f
    canvas.drawOval(cx - arrowW * 0.36f, shadowT - arrowW * 0.055f, cx + arrowW * 0.36f, shadowT + arrowW * 0.055f, shadowPaint)

    // ④ 光晕层（呼吸）。
    if (colliding) {
      glowPaint.shader = glowAlert
      // Alpha pulses between 0.24 and 1.0 of 255 while colliding, and between 0.44 and 1.0 during
      // cruise.
      val a = sin(tc * 13.823009f) * 0.38f + 0.62f
      glowPaint.alpha = (255 * a).toInt()
    } else {
      glowPaint.shader = glowNormal
      val a = sin(t * 3.1415927f) * 0.28f + 0.72f
      glowPaint.alpha = (255 * a).toInt()
    }
    canvas.drawCircle(cx, cy, haloR, glowPaint)

    // ⑤ 警戒脉冲环。
    if (colliding) {
      repeat(2) { k ->
        val p = (tc * 0.85f + k * 0.5f) % 1f
        pulsePaint.alpha = ((1f - p) * 200).toInt()
        pulsePaint.strokeWidth = (arrowW * (0.06f - 0.04f * p)).coerceAtLeast(arrowW * 0.016f)
        canvas.drawCircle(cx, cy, arrowW * (p * 0.95f + 0.75f), pulsePaint)
      }
    }

    canvas.save()
    // The drop shadow is the same path shifted down by 4.5% of arrowW.
    canvas.translate(0f, arrowW * 0.045f)
    canvas.drawPath(outerPath, dropShadowPaint)
    canvas.restore()
    outerFillPaint.shader = if (colliding) fillAlert else fillNormal
    canvas.drawPath(outerPath, outerFillPaint)
    canvas.drawPath(outerPath, outerStrokePaint)

    // 正常巡航流光：白光带自下而上扫过 outerPath，周期末尾淡出。
    if (!colliding) {
      val period = 1.9f
      val p = (t % period) / period
      val barH = arrowH * 0.5f
      val fade = if (p > 0.8f) (1f - (p - 0.8f) / 0.2f) else 1f
      // At p = 0 the band lies wholly below bottomY and is clipped away. At p = 1 its top is
      // 0.3·arrowH above topY. Past p = 0.8 the peak alpha falls linearly, for example to 75 at p
      // = 0.9.
      val startY = bottomY + barH * 0.4f - (arrowH + barH) * p
      sweepBandPaint.shader = LinearGradient(
        cx, startY, cx, startY + barH,
        intArrayOf(0x00FFFFFF, ((150 * fade).toInt() shl 24) or 0xFFFFFF, 0x00FFFFFF),
        floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
      )
      canvas.save()
      canvas.clipPath(outerPath)
      canvas.drawRect(cx - arrowW / 2f, startY, cx + arrowW / 2f, startY + barH, sweepBandPaint)
      canvas.restore()
    }

    innerFillPaint.color = if (colliding) 0xFFFFE9E6.toInt() else 0xF7FFFFFF.toInt()
    canvas.drawPath(innerPath, innerFillPaint)
    canvas.restore()

    // ⑧ 转向提示箭头：弹性放大 + 循环闪烁 + 沿弧运动点；贴在障碍物的另一侧。
    if (colliding) {
      // One blink value is shared by both turn arrows so they flash in step.
      val blink = sin(tc * 10.681416f) * 0.28f + 0.72f
      if (obstacleLeft) drawTurnArrow(canvas, rightSide = true, tc, blink)
      if (obstacleRight) drawTurnArrow(canvas, rightSide = false, tc, blink)
    }

    // Requesting the next frame keeps the time-based animations running without any animator.
    postInvalidateOnAnimation()
  }

  // === 转向提示箭头 ===
  private val turnStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = TURN_COLOR
  }
  private val turnFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = TURN_COLOR }
  private val turnDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = android.graphics.Color.WHITE }
  private val turnHaloPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val turnPath = Path()
  private val turnMeasure = PathMeasure()
  private val turnOval = RectF()
  private val posArr = FloatArray(2)
  private val tanArr = FloatArray(2)

  /**
   * Draws one curved hint arrow beside the main arrow: rightSide sets which side and which way it
   * points, tc drives the pop-in and the moving dots, and blink scales all alphas.
   */
  private fun drawTurnArrow(canvas: Canvas, rightSide: Boolean, tc: Float, blink: Float) {
    val dir = if (rightSide) 1f else -1f
    val r = arrowW * 0.3f
    val sw = arrowW * 0.115f
    val headLen = r * 0.8f
    val headHalf = r * 0.64f
    // Its centre sits 1.1375·arrowW from cx, about 202.7 px when arrowW is 178.2.
    val ox = cx + dir * (arrowW * 0.5f + arrowW * 0.28f + r + sw * 0.5f)
    val oy = cy - r * 0.12f

    // Scales from 0 up to about 1.08 and settles at 1 once tc reaches 0.35 s.
    val grow = overshoot((tc / 0.35f).coerceIn(0f, 1f))
    val a = (255 * blink).toInt()

    canvas.save()
    // Scaling about the arc's own centre makes the hint grow in place.
    canvas.scale(grow, grow, ox, oy)
    turnHaloPaint.shader = RadialGradient(
      ox, oy, r * 2.2f,
      withAlpha(TURN_COLOR, 60), android.graphics.Color.TRANSPARENT, Shader.TileMode.CLAMP,
    )
    turnHaloPaint.alpha = a
    canvas.drawCircle(ox, oy, r * 2.2f, turnHaloPaint)

    // 弧：自正下方起扫 90° 到外侧，再在弧端画朝外的三角箭头，最后沿弧跑运动点。
    turnPath.reset()
    turnPath.moveTo(ox, oy + r)
    turnOval.set(ox - r, oy - r, ox + r, oy + r)
    // Canvas angle 90° points straight down because y grows downward. Sweeping −90° on the right
    // ends at 0°, the outer side, and +90° on the left ends at 180°.
    val sweep = if (rightSide) -90f else 90f
    turnPath.arcTo(turnOval, 90f, sweep, false)
    turnStrokePaint.alpha = a
    turnStrokePaint.strokeWidth = sw
    canvas.drawPath(turnPath, turnStrokePaint)

    val tipX = ox + dir * (r + headLen + sw * 0.25f)
    val backX = ox + dir * (r - sw * 0.1f)
    turnPath.moveTo(tipX, oy)
    turnPath.lineTo(backX, oy - headHalf)
    turnPath.lineTo(backX, oy + headHalf)
    turnPath.close()
    turnFillPaint.alpha = a
    canvas.drawPath(turnPath, turnFillPaint)

    // The head triangle was appended to turnPath, so the arc alone is rebuilt before measuring the
    // dots' track.
    turnPath.rewind()
    turnPath.moveTo(ox, oy + r)
    turnPath.arcTo(turnOval, 90f, sweep, false)
    turnMeasure.setPath(turnPath, false)
    val len = turnMeasure.length
    if (len > 0f) {
      val head = (tc * 0.55f) % 1f
      for (k in 0 until 7) {
        // The double modulo keeps trailing positions in [0, 1). For example, head 0.02 with k = 1
        // gives −0.025, which wraps to 0.975.
        val f = ((head - k * 0.045f) % 1f + 1f) % 1f
        turnMeasure.getPosTan(len * f, posArr, tanArr)
        val dr = sw * (0.46f - 0.052f * k)
        if (dr <= 0f) break
        val fade = 1f - k / 6f
        // Alpha falls quadratically along the trail, from 255·blink at k = 0 to 0 at k = 6.
        turnDotPaint.alpha = (fade * 255f * fade * blink).toInt()
        canvas.drawCircle(posArr[0], posArr[1], dr, turnDotPaint)
      }
    }
    canvas.restore()
  }

  // 回弹缓动：略超过 1 再回落。
  private fun overshoot(x: Float): Float {
    // x = 0 gives 0 and x = 1 gives 1. The curve peaks at about 1.08 near x = 0.6, which produces
    // the bounce.
    val c1 = 2.5f; val c3 = 2.5f
    val t = x - 1f
    return 1f + c3 * t * t * t + (c1 - 1f) * t * t
  }

  // 常驻 Paint 实例，避免在 onDraw 里分配。
  private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x46000000 }
  private val outerFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val outerStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; color = 0x59FFFFFF
  }
  private val innerFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0xF7FFFFFF.toInt() }
  private val dropShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0x42000014 }
  private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val pulsePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; color = 0xFFFF3B30.toInt()
  }
  private val sweepArcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; color = 0xFF3FC9EF.toInt()
  }
  private val sweepBandPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val sweepMatrix = Matrix()

  /**
   * Replaces the top byte, so withAlpha(0xFF3B30, 60) yields 0x3CFF3B30 whatever alpha the input
   * carried.
   */
  private fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)

  companion object {
    // Boxes farther than this many units of ScreenBox.dist never trigger a collision, even when
    // they overlap.
    private const val DANGER_DISTANCE_M = 4f
    private val NORMAL_TOP = 0xFF5ED4FF.toInt()
    private val NORMAL_BOTTOM = 0xFF1677FF.toInt()
    private val NORMAL_GLOW = 0xFF38C9F2.toInt()
    private val ALERT_TOP = 0xFFFF7A5C.toInt()
    private val ALERT_BOTTOM = 0xFFC21828.toInt()
    private val ALERT_GLOW = 0xFFFF3B30.toInt()
    private val TURN_COLOR = 0xFFFFB02E.toInt()
  }
}
