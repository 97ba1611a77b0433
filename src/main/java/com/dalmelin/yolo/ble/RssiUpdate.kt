/*
 * Reducer that stores an RSSI reading and its quality label; readings below -80 are weak, so -81
 * is weak and -80 is not.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

class RssiUpdate(private val rssi: Int, private val quality: String) :
    (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        return it.copy(
            rssi = rssi,
            rssiQuality = quality,
            rssiWeak = rssi < -80
        )
    }
}
