/*
 * Produces a fresh ControlFragment on every call, serving as a tab factory.
 */
package com.dalmelin.yolo.ui.activity

import androidx.fragment.app.Fragment
import com.dalmelin.yolo.ui.fragment.ControlFragment

internal object ControlTab : () -> Fragment {
    override fun invoke(): Fragment = ControlFragment()
}
