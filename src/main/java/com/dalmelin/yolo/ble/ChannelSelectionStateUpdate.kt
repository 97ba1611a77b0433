package com.dalmelin.yolo.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * 通道选定后的状态更新
 * @param chosen 选中的服务
 * @param writeChar 选中的写特征
 * @param notifyChar 选中的通知特征
 */
internal class ChannelSelectionStateUpdate(
  private val chosen: BluetoothGattService,
  private val writeChar: BluetoothGattCharacteristic?,
  private val notifyChar: BluetoothGattCharacteristic?
) : (EvxBleState) -> EvxBleState {
  /**
   * Clears connecting; write and notify UUIDs become null when their characteristic is null, while
   * the service UUID is always set.
   */
  override fun invoke(it: EvxBleState): EvxBleState = it.copy(
    connecting = false,
    serviceUuid = chosen.uuid.toString(),
    writeCharUuid = writeChar?.uuid?.toString(),
    notifyCharUuid = notifyChar?.uuid?.toString()
  )
}
