/*
 * Creates a new FollowFragment whenever this tab factory is invoked.
 */
package com.dalmelin.yolo.ui.activity

import androidx.fragment.app.Fragment
import com.dalmelin.yolo.ui.fragment.FollowFragment

internal object FollowTab : () -> Fragment {
    override fun invoke(): Fragment = FollowFragment()
}
