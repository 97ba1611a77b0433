/*
 * Clears a view's tag once the animator stored in that tag ends.
 */
package com.dalmelin.yolo.ui.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class ClearTagOnAnimationEnd(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(a: Animator) {
        // Clears the tag only if it still holds this animator.
        if (view.tag == a) view.tag = null
    }
}
