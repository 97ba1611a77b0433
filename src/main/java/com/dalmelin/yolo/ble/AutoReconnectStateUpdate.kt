/*
 * Maps state to a copy marked connecting that stores the attempt number and puts it in lastError,
 * e.g. 3 yields reconnectAttempts 3.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * 自动重连时的状态更新
 * @param attempt 本次发起的第 N 次自动重连（已 +1 之值），写入重连次数与提示文字
 */
internal class AutoReconnectStateUpdate(private val attempt: Int) : (EvxBleState) -> EvxBleState {
  override fun invoke(it: EvxBleState): EvxBleState = it.copy(
    connecting = true, reconnectAttempts = attempt, lastError = "连接断开，第 $attempt 次自动重连…"
  )
}
