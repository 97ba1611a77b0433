/*
 * Returns a new TutorialFragment on every invocation of this tab factory.
 */
package com.dalmelin.yolo.ui.activity

import androidx.fragment.app.Fragment
import com.dalmelin.yolo.ui.fragment.TutorialFragment

internal object TutorialTab : () -> Fragment {
    override fun invoke(): Fragment = TutorialFragment()
}
