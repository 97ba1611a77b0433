/*
 * Tests the BLE link as a user meets it: scanning and pairing from home, the telemetry shown,
 * disconnecting, reconnecting by itself after a drop or a restart, a second choice made while a
 * failed connect waits to retry, and AT commands in the debug console. Links are counted from the
 * CONNECTED entries in each vehicle's heard log, which shows whether a link was made once or
 * twice.
 */
package com.dalmelin.yolo.ui

import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.pair
import com.dalmelin.yolo.text
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.stubs.EvxVehicle
import com.dalmelin.yolo.stubs.Vehicle
import com.dalmelin.yolo.ui.activity.EvxControlActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The vehicle link as a user meets it on the home tab and in the BLE debug console. */
@RunWith(RobolectricTestRunner::class)
class VehicleLinkTest {
    @get:Rule val run = AppHost.ending()

    /**
     * Counts the CONNECTED entries the vehicle heard; the tests read this count as the number of
     * links made.
     */
    private fun Vehicle.connects() = heard.count { it == "CONNECTED" }

    /** The BLE debug console opened from the start, with the three vehicles its scan found. */
    private fun debugScanList(): ListView {
        AppHost.launch()
        AppHost.tap("btnBleDebug")
        AppHost.tap("btnScan")
        val list = AppHost.find("deviceList") as ListView
        // The scan is asynchronous, so the list is polled until all three vehicles are in it.
        AppHost.waitFor("scan list") { list.adapter.count == 3 }
        return list
    }

    @Test
    fun pairsAndShowsTelemetryOnHome() {
        AppHost.launch()
        AppHost.tap("btnConnect")
        AppHost.waitFor("three vehicles") { "贵州钢铁侠3" in AppHost.texts() }
        val rows = AppHost.texts().filter { it.startsWith("贵州钢铁侠") || it.endsWith("dBm") }
        // Texts come in layout order, so the rows must appear strongest signal first: -52, then
        // -67, then -83 dBm.
        assertEquals(listOf("贵州钢铁侠1", "-52dBm", "贵州钢铁侠2", "-67dBm", "贵州钢铁侠3", "-83dBm"), rows)
        AppHost.tap("贵州钢铁侠1")
        // Telemetry arrives after the link is made, so the vehicle voltage is polled.
        AppHost.waitFor("telemetry") { text("battVehicleVoltage") == "车辆 52.4V" }
        assertEquals("已连接", text("btBadge"))
        assertEquals("断开", text("btnConnect"))
        assertEquals("M1 电流 0.4 A", text("m1Current"))
        // A normal motor temperature is drawn in the ordinary text colour.
        assertEquals(EvxControlActivity.COLOR_TEXT, (AppHost.find("m1Temp") as TextView).currentTextColor)
        assertEquals("遥控模式", text("ctrlModeValue"))
        assertEquals("航向 90.0°", text("yawValue"))
        assertEquals("电池: 锂电 13串  54.6V / 45.5V  16.3A", text("batteryConfigLine"))
        assertTrue("DATAYES" in EvxVehicle.vehicles[0].heard) // the joystick config pushed on CONNECTED decoded valid
    }

    @Test
    fun disconnectEndsTheLink() {
        val v = pair()
        // While linked, the same button reads 断开 and ends the link.
        AppHost.tap("btnConnect")
        AppHost.waitFor("disconnect") { text("btBadge") == "未连接" }
        // A further 4 s must bring no reconnect after a user's disconnect, and the saved address
        // must be cleared.
        AppHost.pump(4000)
        assertEquals("未连接", text("btBadge"))
        assertTrue("DISCONN" in v.heard)
        assertEquals(1, v.connects())
        assertNull(EvxBleManager.savedLastAddress(AppHost.top))
    }

    @Test
    fun droppedLinkReconnectsByItself() {
        val v = pair()
        // A dropped link, unlike a user's disconnect, is reconnected by the app; up to 15 s is
        // allowed.
        v.dropLink()
        AppHost.waitFor("reconnect", 15_000) { v.connects() == 2 && text("btBadge") == "已连接" }
        assertTrue(ShadowToast.showedToast("连接已断开"))
    }

    @Test
    fun restartReconnectsToTheSavedVehicle() {
        val v = pair()
        // The relaunch finds the saved address and connects on its own, which makes the second
        // CONNECTED.
        AppHost.launch()
        AppHost.waitFor("auto-connect") { v.connects() == 2 && text("battVehicleVoltage") == "车辆 52.4V" }
        assertTrue(EvxBleManager.isAutoConnectSession())
    }

    @Test
    fun aVehicleChosenWhileAFailedConnectWaitsIsLinkedOnce() {
        val list = debugScanList()
        val (v1, v2) = EvxVehicle.vehicles
        // The second vehicle refuses one connection, so that connect fails and waits to retry.
        v2.refuse = 1
        list.performItemClick(null, 1, 1)
        // lastError ending in 后重试 marks the wait before the retry.
        AppHost.waitFor("the retry's wait") { EvxBleManager.state.value.lastError?.endsWith("后重试") == true }
        list.performItemClick(null, 0, 0)                      // another vehicle, before the retry
        AppHost.waitFor("link") { "已就绪" in text("statusText") }
        AppHost.pump(3000)
        // After 3 s more, the first vehicle was linked once and the second never, so the pending
        // retry did not go ahead.
        assertEquals(listOf(1, 0), listOf(v1.connects(), v2.connects()))
    }

    @Test
    fun debugConsoleSendsACommandAndShowsTheReply() {
        val list = debugScanList()
        list.performItemClick(null, 0, 0)
        AppHost.waitFor("link") { "已就绪" in text("statusText") }
        (AppHost.find("inputCmd") as EditText).setText("AT+NAME?")
        AppHost.tap("btnSend")
        AppHost.waitFor("reply") { "RX OK" in text("logText") }
        // The log shows the command's CR LF as escaped text.
        assertTrue("TX AT+NAME?\\r\\n" in text("logText") && "RX +NAME=EVX-7A21" in text("logText"))
        assertTrue("AtResponse OK" in text("decodeText"))
        // the AT reply ends AT mode: frames keep their CR LF again
        AppHost.waitFor("\$D after OK") { text("logText").substringAfter("RX OK").contains("#\\r\\n") }
        // After btnTab1 the decoder must show a [$J] frame.
        AppHost.tap("btnTab1")
        AppHost.waitFor("\$J") { "[\$J]" in text("decodeText") }
        AppHost.tap("btnClearLog")
        // Clearing the log drops earlier replies.
        assertFalse("RX OK" in text("logText"))
    }
}
