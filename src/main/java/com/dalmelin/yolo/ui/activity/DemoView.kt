/*
 * A custom View that draws one bitmap scaled to cover the view from its top-left corner and lets
 * the user mark it with labelled green boxes. A touch-down starts a dashed drag rectangle and
 * moves resize it. On release, a large enough rectangle opens a naming dialog that stores it,
 * while a near-still tap asks to delete the topmost box under the finger. Boxes are kept and drawn
 * in view pixel coordinates, not bitmap coordinates. setPhoto replaces the image and starts a
 * timed hint that onDraw keeps redrawing until it fades out.
 */
package com.dalmelin.yolo.ui.activity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** 展示帧 + 教学框标注：拖一拽画绿框、点一下删除 */
class DemoView(
    context: Context, attrs: AttributeSet?,
) : View(context, attrs) {
    /**
     * While null, onDraw draws nothing and onTouchEvent returns false, so no gestures start.
     */
    private var photo: Bitmap? = null
    private val dstRect = RectF()
    /**
     * List order is drawing order, so later boxes sit on top; deleteAnnotationAt relies on this by
     * searching from the end.
     */
    private val annotations = mutableListOf<Annotation>()
    /**
     * The gesture's anchor point, used to build the drag rectangle and, on release, to tell a tap
     * from a drag.
     */
    private var startX = 0f
    private var startY = 0f
    /**
     * Non-null only between ACTION_DOWN and ACTION_UP/CANCEL; while set, the hint text is not
     * drawn.
     */
    private var dragging: RectF? = null
    /**
     * Compared against SystemClock.uptimeMillis, so the hint timing is not affected by wall-clock
     * changes.
     */
    private var hintDeadline = 0L

    private val boxPaint =
        Paint().apply { color = Color.GREEN; style = Paint.Style.STROKE; strokeWidth = 6f }
    private val dragPaint = Paint().apply {
        color = Color.rgb(0, 200, 255); style = Paint.Style.STROKE; strokeWidth = 4f
        pathEffect = DashPathEffect(floatArrayOf(20f, 10f), 0f)
    }
    private val textBgPaint = Paint().apply { color = Color.GREEN; style = Paint.Style.FILL }
    private val textPaint = Paint().apply { color = Color.RED; style = Paint.Style.FILL; textSize = 44f }
    private val hintPaint = Paint().apply {
        color = Color.WHITE; style = Paint.Style.FILL; textSize = 38f
        setShadowLayer(6f, 2f, 2f, Color.BLACK)
    }

    private data class Annotation(val rect: RectF, val label: String)

    fun setPhoto(bitmap: Bitmap, keepAnnotations: Boolean = false) {
        photo = bitmap
        if (!keepAnnotations) {     // 不保留时清空已有的框
            annotations.clear()
            dragging = null
        }
        /**
         * The hint shows for 4000 ms: fully opaque for the first three seconds, then fading over
         * the last one.
         */
        hintDeadline = SystemClock.uptimeMillis() + 4000
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = photo ?: return
        // Taking the larger ratio fills the whole view and crops the overflow on the right or
        // bottom. For example, a 1080×1920 view and a 640×480 bitmap give max(1.6875, 4) = 4, so
        // the image is drawn at 2560×1920.
        val scale = max(width / bmp.width.toFloat(), height / bmp.height.toFloat())
        dstRect.set(0f, 0f, bmp.width * scale, bmp.height * scale)   // 按比例缩放铺满，从左上角画起
        canvas.drawColor(Color.BLACK)
        canvas.drawBitmap(bmp, null, dstRect, null)
        for (a in annotations) drawAnnotation(canvas, a.rect, a.label)
        dragging?.let { canvas.drawRect(it, dragPaint) }

        val remain = hintDeadline - SystemClock.uptimeMillis()
        if (dragging == null && remain > 0) {       // 设置照片后显示的提示，最后一秒淡出
            // For example, remain = 500 gives alpha 127, and any remain of 1000 or more is clamped
            // to 255.
            hintPaint.alpha = (255 * min(remain / 1000f, 1f)).toInt()
            canvas.drawText("教学模式 · 拖动画框标注，点按框可删除", 40f, 120f, hintPaint)
            postInvalidateOnAnimation()   // 提示显示期间持续重绘，淡出才会播放、到时才会消失
        }
    }

    /** 框在上沿留不下字时字放到框内 */
    private fun drawAnnotation(canvas: Canvas, rect: RectF, text: String) {
        canvas.drawRect(rect, boxPaint)
        val b = Rect().also { textPaint.getTextBounds(text, 0, text.length, it) }
        val pad = 8f
        // The label sits above the box unless that would cross the view's top edge.
        val top = if (rect.top - b.height() - 2 * pad < 0f) rect.top
        else rect.top - b.height() - 2 * pad   // 上沿留不下时字画在框内
        canvas.drawRect(rect.left, top, rect.left + b.width() + 2 * pad,
            top + b.height() + 2 * pad, textBgPaint)
        canvas.drawText(text, rect.left + pad, top + b.height() + pad, textPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (photo == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x; startY = event.y
                // Starts as a zero-size rectangle at the touch point, so the first frame already
                // shows it.
                dragging = RectF(startX, startY, startX, startY)
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // min/max normalise the corners, so dragging up or to the left still gives a valid
                // rectangle. Each move creates a new RectF, so a box that has already been stored
                // is never changed.
                dragging = RectF(
                    min(startX, event.x), min(startY, event.y),
                    max(startX, event.x), max(startY, event.y)
                )
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val drag = dragging
                dragging = null
                invalidate()
                // CANCEL only discards the drag rectangle and never names or deletes a box.
                if (event.actionMasked == MotionEvent.ACTION_UP && drag != null) {
                    // Both sides must exceed 24 px. A 30×20 drag fails this and also fails the 10
                    // px tap test, so it does nothing.
                    if (drag.width() > 24f && drag.height() > 24f) promptName(drag)
                    else if (abs(event.x - startX) < 10f && abs(event.y - startY) < 10f)
                        deleteAnnotationAt(event.x, event.y)   // 原地点按 = 删除命中的框
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun promptName(rect: RectF) {
        val input = EditText(context).apply {
            hint = "输入这个框的名称"
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine()
        }
        MaterialAlertDialogBuilder(context)
            .setTitle("标注框")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val label = input.text.toString().trim().ifEmpty { "未命名" }
                annotations.add(Annotation(rect, label))
                invalidate()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 删除命中的框——点在框内算命中，重叠时删最上层的（后画的） */
    private fun deleteAnnotationAt(x: Float, y: Float) {
        // indexOfLast picks the box drawn last, so where boxes overlap, the one on top is the one
        // removed.
        val idx = annotations.indexOfLast { it.rect.contains(x, y) }
        if (idx < 0) return
        val target = annotations[idx]
        MaterialAlertDialogBuilder(context)
            .setTitle("删除标注")
            .setMessage("删除「${target.label}」这个框？")
            .setPositiveButton("删除") { _, _ ->
                annotations.removeAt(idx)
                invalidate()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
