/*
 * Toggles the fragment's BEV fullscreen flag on each double tap and immediately reapplies the
 * panel size; returning true consumes the gesture.
 */
package com.dalmelin.yolo.ui.fragment

import android.view.GestureDetector
import android.view.MotionEvent

/** BEV 双击切换全屏 */
class BevDoubleTapListener(private val fragment: CameraFragment) :
    GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        fragment.bevFullscreen = !fragment.bevFullscreen
        fragment.applyBevPanelSize()
        return true
    }
}
