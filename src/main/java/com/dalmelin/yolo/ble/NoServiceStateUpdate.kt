package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * 未找到可用服务时的状态更新
 */
internal object NoServiceStateUpdate : (EvxBleState) -> EvxBleState {
  /**
   * Unlike the no-writable case, this also clears connecting.
   */
  override fun invoke(it: EvxBleState): EvxBleState =
    it.copy(connecting = false, lastError = "未找到可用服务")
}
