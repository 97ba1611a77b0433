/*
 * Returns a new SettingsFragment on every invocation of this tab factory.
 */
package com.dalmelin.yolo.ui.activity

import androidx.fragment.app.Fragment
import com.dalmelin.yolo.ui.fragment.SettingsFragment

internal object SettingsTab : () -> Fragment {
    override fun invoke(): Fragment = SettingsFragment()
}
