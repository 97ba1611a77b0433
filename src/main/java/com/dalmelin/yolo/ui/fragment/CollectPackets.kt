/*
 * Passes each value from ble.packets to onPacket, suspending the caller while collecting.
 */
package com.dalmelin.yolo.ui.fragment

internal suspend fun ControlFragment.collectPackets() {
    ble.packets.collect { onPacket(it) }
}
