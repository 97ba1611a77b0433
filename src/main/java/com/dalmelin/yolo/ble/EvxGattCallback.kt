/*
 * Receives Android GATT events for a central connection and feeds them into EvxBleManager's shared
 * state and coroutine scope. On connect it requests a larger MTU and, after a delay, service
 * discovery. onMtuChanged can also start discovery, once, guarded by servicesRequested. Successful
 * discovery on the current gatt leads to notification setup on the main thread. Write callbacks
 * complete whichever pending write handles the manager holds, so waiting writers can continue.
 * Notifications stamp the last-receive time before parsing runs off the callback thread.
 */
package com.dalmelin.yolo.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 中央角色 GATT 回调：
 * Connected → requestMtu(512) → MtuChanged → discoverServices → ServicesDiscovered → 后台协程继续处理。
 */
internal open class EvxGattCallback : BluetoothGattCallback() {

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        Log.d("EvxBleManager", "onConnectionStateChange status=$status newState=$newState")
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                EvxBleManager.everConnected = true
                EvxBleManager.updateState(ConnectedUpdate)
                // runCatching keeps a failing MTU request from aborting this callback, and
                // discovery still runs from the delayed coroutine below.
                runCatching { g.requestMtu(EvxBleManager.MTU_REQUEST) }
                EvxBleManager.scope.launch {
                    delay(EvxBleManager.ConnectedServiceDelayMs)
                    runCatching { g.discoverServices() }
                    delay(EvxBleManager.ServicesDiscoveredServiceDelayMs)
                }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                EvxBleManager.onGattDisconnected(status)
            }
        }
    }

    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
        EvxBleManager.updateState(MtuChangedUpdate(status, mtu))
        // Only the manager's current gatt starts discovery here, and only while servicesRequested
        // is still false.
        if (EvxBleManager.gatt == g && !EvxBleManager.servicesRequested) {
            EvxBleManager.servicesRequested = true
            runCatching { g.discoverServices() }
        }
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        // A failed discovery or a callback from a stale gatt is ignored.
        if (status != BluetoothGatt.GATT_SUCCESS || EvxBleManager.gatt != g) return
        // 服务发现完成后在后台协程中启用通知
        EvxBleManager.scope.launch(Dispatchers.Default) {
            withContext(Dispatchers.Main) {
                EvxGattNotifyHelper.enableNotifyOnDeviceIfPresent(g, EvxBleManager.notifyCharacteristic)
            }
        }
    }

    override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        EvxBleManager.descriptorWriteCb?.complete(status)
    }

    override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        EvxBleManager.chunkWriteCb?.complete(status)
    }

    override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Notifications without a value are dropped before the receive time is updated.
        val data = characteristic.value ?: return
        EvxBleManager.lastRxUptime = EvxBleManager.now()
        EvxBleManager.scope.launch(Dispatchers.Default) {
            EvxBleManager.handleReceivedData(data)
        }
    }

    override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) return
        // Example: -65 dBm fails the -60 check and passes the -70 check, giving 一般.
        val quality = when {
            rssi >= -50 -> "优秀"
            rssi >= -60 -> "良好"
            rssi >= -70 -> "一般"
            rssi >= -80 -> "较差"
            else -> "很差"
        }
        EvxBleManager.updateState(RssiUpdate(rssi, quality))
    }
}
