/*
 * Passes each value from ble.examState to onExamState, suspending the caller while collecting.
 */
package com.dalmelin.yolo.ui.fragment

internal suspend fun ControlFragment.collectExamState() {
    ble.examState.collect { onExamState(it) }
}
