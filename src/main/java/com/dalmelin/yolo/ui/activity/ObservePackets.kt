/*
 * Suspends collecting BLE packets, handing each one to onPacket.
 */
package com.dalmelin.yolo.ui.activity

internal suspend fun EvxControlActivity.observePackets() {
    ble.packets.collect { onPacket(it) }
}
