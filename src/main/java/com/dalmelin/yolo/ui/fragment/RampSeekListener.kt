package com.dalmelin.yolo.ui.fragment

import android.widget.SeekBar
import com.dalmelin.yolo.databinding.EvxDialogRampBinding

internal class RampSeekListener(
    private val db: EvxDialogRampBinding,
    private val fragment: ControlFragment,
) : ControlFragment.SimpleSeek() {
    /**
     * Ignores p and fromUser, so any progress change, user or programmatic, re-syncs from the whole binding.
     */
    override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) {
        ControlFragment.syncRampDescs(db, fragment)
    }
}
