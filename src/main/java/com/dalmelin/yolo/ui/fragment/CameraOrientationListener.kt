/*
 * Reacts to orientation events by reading the preview view's display rotation. It applies that
 * rotation to the image analysis and preview use cases and to the fragment's displayRotation, then
 * asks the fragment to maybe swap its layout.
 */
package com.dalmelin.yolo.ui.fragment

import android.view.OrientationEventListener

/** 方向变化时同步相机用例的目标旋转并刷新布局 */
class CameraOrientationListener(
    private val fragment: CameraFragment,
    context: android.content.Context,
) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == android.view.OrientationEventListener.ORIENTATION_UNKNOWN) return
        // Events that arrive after the binding is cleared are ignored, and a detached display
        // falls back to rotation 0.
        val b = fragment._binding ?: return
        // lateinit 尚未初始化时跳过
        runCatching { fragment.imageAnalysis }.getOrNull()?.let { it.targetRotation = b.previewView.display?.rotation ?: 0 }
        runCatching { fragment.preview }.getOrNull()?.let { it.targetRotation = b.previewView.display?.rotation ?: 0 }
        fragment.displayRotation = b.previewView.display?.rotation ?: 0
        fragment.maybeSwapLayout()
    }
}
