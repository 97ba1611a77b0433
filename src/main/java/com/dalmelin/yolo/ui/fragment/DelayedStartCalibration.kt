/*
 * Waits one second, then calls startCalibration; cancelling the coroutine during that wait skips
 * calibration.
 */
package com.dalmelin.yolo.ui.fragment

import kotlinx.coroutines.delay

internal suspend fun ControlFragment.delayedStartCalibration() {
    delay(1000L)
    startCalibration()
}
