package com.dalmelin.yolo.ui.fragment

import com.dalmelin.yolo.ble.EvxCommander

/** Supplies the current joystick command frame from the fragment. */
class JoyFrameProvider(private val fragment: ControlFragment) : () -> EvxCommander.JoyFrame {
    /**
     * Reads the fragment on every call, so each frame reflects the current joystick state.
     */
    override fun invoke(): EvxCommander.JoyFrame = fragment.joyFrame()
}
