package com.dalmelin.yolo.ui.activity

/**
 * Redraws the exam banner once for every emitted exam state.
 */
private suspend fun EvxControlActivity.observeExamState() {
    ble.examState.collect { renderExamBanner(it) }
}
