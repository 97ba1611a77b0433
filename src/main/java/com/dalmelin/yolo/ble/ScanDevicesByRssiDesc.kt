/*
 * Orders scan results strongest signal first, because b is compared before a.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.ScanDevice

internal object ScanDevicesByRssiDesc : Comparator<ScanDevice> {
    override fun compare(a: ScanDevice, b: ScanDevice): Int = compareValues(b.rssi, a.rssi)
}
