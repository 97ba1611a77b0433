/*
 * Suspends collecting exam state, redrawing the exam banner per emission.
 */
package com.dalmelin.yolo.ui.activity

internal suspend fun EvxControlActivity.observeExamState() {
    ble.examState.collect { renderExamBanner(it) }
}
