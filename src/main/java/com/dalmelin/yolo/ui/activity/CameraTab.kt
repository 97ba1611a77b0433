/*
 * Supplies a new CameraFragment each time this tab factory is invoked.
 */
package com.dalmelin.yolo.ui.activity

import androidx.fragment.app.Fragment
import com.dalmelin.yolo.ui.fragment.CameraFragment

internal object CameraTab : () -> Fragment {
    override fun invoke(): Fragment = CameraFragment()
}
