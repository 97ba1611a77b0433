package com.dalmelin.yolo.ui.fragment

import android.widget.SeekBar
import com.dalmelin.yolo.databinding.EvxDialogRampBinding

internal class RampSeekListenerTwo(
    private val db: EvxDialogRampBinding,
    private val fragment: ControlFragment,
) : ControlFragment.SimpleSeek() {
    /**
     * Any progress change, user or programmatic, re-syncs from the whole binding; p is unused.
     */
    override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) {
        ControlFragment.`openRampSettings$syncDescs$31`(db, fragment)
    }
}
