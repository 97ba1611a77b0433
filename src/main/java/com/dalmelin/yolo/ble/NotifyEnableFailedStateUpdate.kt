/*
 * Maps state to a copy with only lastError set to the notify-failure message.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * 启用通知多次重试仍失败时的状态更新
 */
internal object NotifyEnableFailedStateUpdate : (EvxBleState) -> EvxBleState {
  override fun invoke(it: EvxBleState): EvxBleState = it.copy(
    lastError = "启用通知失败（已重试 3 次）"
  )
}
