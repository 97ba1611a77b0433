package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object ReconnectLimitUpdate : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        // Changes only lastError; connecting is left as it was.
        return it.copy(lastError = "重连失败，已达最大尝试次数(5)")
    }
}
