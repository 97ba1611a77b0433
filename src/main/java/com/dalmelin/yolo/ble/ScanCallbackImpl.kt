/*
 * Forwards BLE scan callbacks to EvxBleManager. Each result goes to handleScanResult. A failure is
 * logged, and then a reducer turns scanning off and puts the error code in lastError.
 */
package com.dalmelin.yolo.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

internal class ScanCallbackImpl : ScanCallback() {
    override fun onScanResult(
        callbackType: Int,
        result: ScanResult,
    ) {
        EvxBleManager.handleScanResult(result)
    }

    override fun onScanFailed(errorCode: Int) {
        Log.e("EvxBleManager", "scan failed: $errorCode")
        EvxBleManager.updateState(ScanFailedState(errorCode))
    }
}
