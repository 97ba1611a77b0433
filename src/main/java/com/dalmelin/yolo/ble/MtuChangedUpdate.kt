package com.dalmelin.yolo.ble

import android.bluetooth.BluetoothGatt
import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * The mtu argument is ignored unless status is GATT_SUCCESS; for example, 247 is stored only then.
 */
class MtuChangedUpdate(private val status: Int, private val mtu: Int) :
    (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        // Falls back to the default ATT MTU when the exchange failed
        return it.copy(mtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23)
    }
}
