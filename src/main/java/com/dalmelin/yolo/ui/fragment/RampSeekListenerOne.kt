package com.dalmelin.yolo.ui.fragment

import android.widget.SeekBar
import com.dalmelin.yolo.databinding.EvxDialogRampBinding

internal class RampSeekListenerOne(
    private val db: EvxDialogRampBinding,
    private val fragment: ControlFragment,
) : ControlFragment.SimpleSeek() {
    /**
     * Ignores p and fromUser, so programmatic progress changes also trigger a full re-sync.
     */
    override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) {
        ControlFragment.`openRampSettings$syncDescs$31`(db, fragment)
    }
}
