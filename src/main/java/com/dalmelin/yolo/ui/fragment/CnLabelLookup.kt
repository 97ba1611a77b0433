/*
 * Maps a class index to OverlayView.cnLabel; an out-of-range index passes null instead.
 */
package com.dalmelin.yolo.ui.fragment

import com.dalmelin.yolo.ui.activity.OverlayView

object CnLabelLookup : (Int) -> String {
    override fun invoke(idx: Int): String =
        OverlayView.cnLabel(OverlayView.LABELS.getOrNull(idx))
}
