/*
 * Watches for silence in received data while connected and escalates in two steps: first it
 * resends the current page subscription, then it forces a reconnect. The loop checks once every
 * RX_CHECK_INTERVAL_MS until the scope is cancelled.
 */
package com.dalmelin.yolo.ble

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// ─── 保活巡检 ─────────────────────────────────────────────────

internal suspend fun keepaliveLoop(scope: CoroutineScope) {
    // Resetting the clock here measures silence from the loop's start, so an old lastRxUptime
    // cannot cause an instant timeout.
    EvxBleManager.lastRxUptime = EvxBleManager.now()
    while (scope.isActive) {
        delay(EvxBleManager.RX_CHECK_INTERVAL_MS)
        val s = EvxBleManager.state.value
        // 第 2、3 页不做静默检测
        if (!s.connected || s.currentTab == 2 || s.currentTab == 3) continue
        val silence = EvxBleManager.now() - EvxBleManager.lastRxUptime

        if (silence > EvxBleManager.RX_TIMEOUT_MS) {
            // healPending carries between ticks, so a second timed-out check after the resend
            // reconnects instead of resending again.
            if (!EvxBleManager.healPending) {
                EvxBleManager.healPending = true
                Log.w("EvxBleManager", "RX 静默 ${silence}ms，补发 \$M 自救")
                EvxBleManager.updateState(KeepaliveHealingState)
                EvxBleManager.commander.sendPageSubscription(s.currentTab)
            } else {
                EvxBleManager.healPending = false
                Log.e("EvxBleManager", "RX 静默超时，触发重连")
                EvxBleManager.updateState(KeepaliveTimeoutState)
                EvxBleManager.triggerReconnect()
            }
        }
    }
}
