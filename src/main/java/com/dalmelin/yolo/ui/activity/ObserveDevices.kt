/*
 * Suspends collecting device lists, re-rendering the list on each emission.
 */
package com.dalmelin.yolo.ui.activity

internal suspend fun EvxControlActivity.observeDevices() {
    ble.devices.collect { renderDeviceList(it) }
}
