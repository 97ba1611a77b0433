/*
 * Binds a title view, a detail view, a retry button, an index and a scale to one click handler,
 * and forwards them with the clicked view to CameraFragment.onScaleClick.
 */
package com.dalmelin.yolo.ui.fragment

import android.view.View
import android.widget.TextView

/** 按钮点击监听：转交 CameraFragment 处理 */
class CameraFragmentClickListener(
    private val fragment: CameraFragment,
    private val titleView: TextView,
    private val detailView: TextView,
    private val retryButton: TextView,
    private val index: Int,
    private val scale: Float,
) : View.OnClickListener {
    override fun onClick(v: View) {
        CameraFragment.onScaleClick(fragment, titleView, detailView, retryButton, index, scale, v)
    }
}
