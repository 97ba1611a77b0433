package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * 未找到可写特征时的状态更新
 */
internal object NoWritableCharacteristicStateUpdate : (EvxBleState) -> EvxBleState {
  /**
   * Sets only lastError; connecting and other fields keep their values.
   */
  override fun invoke(it: EvxBleState): EvxBleState =
    it.copy(lastError = "未找到可写特征值")
}
