/*
 * Drives the settings tab with taps and seek-bar slides and checks each change in three places:
 * the text on screen, the evx_settings preferences and what the paired vehicle receives. Tests
 * that need a link begin with pair(). The others start with AppHost.launch() and have no link, as
 * the not-connected toasts below show. The last two tests check the rules the tab rests on:
 * battery figures derived from type and series count, and stored limits outside their ranges
 * falling back.
 */
package com.dalmelin.yolo.settings

import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.dalmelin.yolo.R
import com.dalmelin.yolo.ble.fw.FirmwareUpdateChecker
import com.dalmelin.yolo.pair
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.text
import com.dalmelin.yolo.ui.activity.FwUpgradeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The settings tab (tab 5) inside EvxControlActivity, against the vehicle stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    @get:Rule val run = AppHost.ending()

    /**
     * This is a getter, not a stored value, because AppHost.top changes whenever an activity
     * starts or the app is launched again.
     */
    private val prefs get() = AppHost.top.getSharedPreferences("evx_settings", 0)
    /**
     * True if a toast with this text was shown at any time during the test, not only the latest
     * one.
     */
    private fun toasted(t: String) = ShadowToast.showedToast(t)
    /**
     * Reads only the view's own visibility flag, unlike isShown, which also needs every parent to
     * be shown.
     */
    private fun shown(id: String) = AppHost.find(id).visibility == View.VISIBLE
    /** Home has a view of the same id. */
    private fun maxCurrent() = AppHost.find("contentSettings").findViewById<TextView>(R.id.maxCurrentValue).text.toString()

    @Test
    fun seekBarsShowSaveAndSendTheLimits() {
        val v = pair()
        AppHost.tap("tab5")
        // Steps map linearly to values: speed is 10 km/h at step 0 and rises 5 a step (step 4 is
        // 30, step 8 is 50); current is 10 A at step 0 and rises 1 a step (step 15 is 25, step 20
        // is 30).
        AppHost.slide("maxSpeedSeek", 8)
        AppHost.slide("maxCurrentSeek", 15)
        assertEquals("50 km/h", text("maxSpeedValue"))
        assertEquals("25 A", maxCurrent())
        assertEquals(50, prefs.getInt("maxSpeed", 0))
        assertEquals(25, prefs.getInt("maxCurrent", 0))
        assertTrue(toasted("最大速度已设置为 50") && toasted("最大电流已设置为 25A"))
        // Sending to the vehicle is asynchronous, so its values are polled rather than asserted at
        // once.
        AppHost.waitFor("limits on the vehicle") { v.vmax == 50 && v.maxa == 25 }
        AppHost.tap("tab0")
        // The home tab's own max-current label, with its own prefix, must follow the saved limit.
        AppHost.waitFor("max current on home") { text("maxCurrentValue") == "最大电流 25 A" }
    }

    @Test
    fun baseSizeReachesTheControlJoystick() {
        pair()
        AppHost.tap("tab1")
        assertEquals(250, AppHost.find("joystick").width) // 250 rpx = 125 dp at density 2
        AppHost.tap("tab5")
        // Step 30 shows 500 rpx, and the joystick on the control tab must then be 500 px wide.
        AppHost.slide("baseSizeSeek", 30)
        assertEquals("500 rpx", text("baseSizeValue"))
        assertEquals(500, prefs.getInt("baseSize", 0))
        AppHost.tap("tab1")
        // A short pump lets the control tab lay out again at the new size before its width is
        // read.
        AppHost.pump(100)
        assertEquals(500, AppHost.find("joystick").width)
    }

    @Test
    fun switchesSaveAndSend() {
        val v = pair()
        AppHost.tap("tab5")
        AppHost.tap("switchLights")
        AppHost.tap("switchSound")
        AppHost.tap("switchAutoReturn")
        // Lights and sound start on and auto return starts off; each getBoolean default is the
        // opposite of the expected value, so a missing key fails the assertion.
        assertFalse(prefs.getBoolean("lightsOn", true) || prefs.getBoolean("soundOn", true))
        assertTrue(prefs.getBoolean("autoReturn", false))
        assertTrue(toasted("灯光已关闭") && toasted("声音提示已关闭") && toasted("自动回位已开启"))
        // The vehicle's settings map must hold exactly these three entries, no more.
        AppHost.waitFor("switches on the vehicle") { v.settings == mapOf("light" to 0, "sound" to 0, "auto" to 1) }
    }

    @Test
    fun autoReconnectOffLeavesTheNextStartUnlinked() {
        val v = pair()
        AppHost.tap("tab5")
        AppHost.tap("switchAutoReconnect")
        assertTrue(toasted("自动连接已关闭，下次启动不自动连接"))
        // With auto reconnect off, the relaunch must leave the link down even after 4 s, and the
        // vehicle must have heard CONNECTED only once, from pair().
        AppHost.launch()
        AppHost.pump(4000)
        assertEquals("未连接", text("btBadge"))
        assertEquals(1, v.heard.count { it == "CONNECTED" })
    }

    @Test
    fun batteryChipsSaveAndTheVehiclesReplyUpdatesThem() {
        val v = pair()
        AppHost.pump(2000)                                     // the handshake's own subscription has gone by
        AppHost.tap("tab5")
        AppHost.waitFor("the vehicle's battery") { text("specMaxV") == "54.6V" }
        AppHost.tap("typeLifepo4")
        AppHost.tap("8串")
        // LiFePO4 with 8 series: 29.6 V is 8 × 3.7 and 22.4 V is 8 × 2.8.
        assertEquals(listOf("29.6V", "22.4V", "30A"), listOf(text("specMaxV"), text("specMinV"), text("specMaxA")))
        AppHost.tap("btnSaveBattery")
        assertTrue(toasted("电池设置已保存"))
        AppHost.waitFor("setbatt") { v.series == 8 }
        // The whole command string is compared, so field order, decimals and the trailing # all
        // matter.
        assertTrue("setbatt.type=2.series=8.maxV=29.6.minV=22.4.maxA=30#" in v.heard)
        v.maxA = 28.5                                          // the vehicle keeps its own limit
        AppHost.tap("tab0")
        // Coming back to the tab brings the vehicle's reply, whose 28.5 A replaces the 30 A saved
        // above.
        AppHost.tap("tab5")
        AppHost.waitFor("the vehicle's reply") { text("specMaxA") == "28.5A" }
        assertTrue(toasted("电池设置已从设备同步"))
    }

    @Test
    fun coordinatesCardShowsTheJoystickAndHides() {
        val v = pair()
        v.exam = 1
        AppHost.launch()                                       // the restart asks the vehicle for the exam again
        AppHost.waitFor("link") { text("btBadge") == "已连接" }
        AppHost.tap("tab1")
        // The main button stays disabled until the vehicle's passing exam answer arrives.
        AppHost.waitFor("exam passed") { AppHost.find("btnMain").isEnabled }
        AppHost.tap("btnMain")
        val j = AppHost.find("joystick")
        j.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150f, 100f, 0))
        j.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150f, 100f, 0))
        AppHost.tap("tab5")
        // One touch at (150, 100) in the joystick's pixels appears on the card three ways: raw, as
        // joystick coordinates and as relative coordinates.
        assertEquals(listOf("X: 150, Y: 100", "X: 95, Y: 45", "X: 25, Y: -25"),
            listOf(text("touchCoordsValue"), text("joystickCoordsValue"), text("relativeCoordsValue")))
        AppHost.tap("btnHideCoords")
        assertFalse(shown("coordsCard"))
    }

    @Test
    fun pairingDialogStartsRemotePairing() {
        val v = pair()
        AppHost.tap("tab5")
        // btnPairing opens a confirmation dialog; once it is confirmed, its 开始配对 text must be gone
        // and PAIRING_START must reach the vehicle.
        AppHost.tap("btnPairing")
        AppHost.tap("btnConfirm")
        assertTrue(toasted("遥控配对已开始，请等待配对完成..."))
        assertFalse("开始配对" in AppHost.texts())
        AppHost.waitFor("PAIRING_START") { "PAIRING_START" in v.heard }
    }

    @Test
    fun resetRestoresTheDefaultsAfterConfirming() {
        // Nothing is paired, so reset works on the phone's side alone.
        AppHost.launch()
        AppHost.tap("tab5")
        AppHost.slide("maxSpeedSeek", 0)
        AppHost.tap("switchLights")
        AppHost.tap("typeLeadacid")
        AppHost.tap("btnReset")
        AppHost.tap("取消")
        // Cancel keeps the changes, so speed stays at step 0, 10 km/h.
        assertEquals("10 km/h", text("maxSpeedValue"))
        AppHost.tap("btnReset")
        AppHost.tap("恢复出厂")
        assertTrue(toasted("已恢复出厂设置"))
        // 25.2 V is 6 × 4.2 V, the lithium figure per series seen in
        // batterySpecsFollowTypeAndSeries.
        assertEquals(listOf("30 km/h", "25.2V", "35.2A"), listOf(text("maxSpeedValue"), text("specMaxV"), text("specMaxA")))
        // The reset removes the keys rather than writing default values back.
        assertFalse(prefs.contains("maxSpeed") || prefs.contains("lightsOn"))
    }

    @Test
    fun firmwareEntryOpensTheUpgradeAndItsDotFollowsTheCheck() {
        AppHost.launch()
        AppHost.pump(1000)                                     // the start's own update check has run
        // The check's result is written by hand after the start's own check, so that check cannot
        // overwrite it.
        AppHost.top.getSharedPreferences("evx_ble", 0).edit()
            .putString("fw_update_available", "9.9.9").commit() // as a check that found 9.9.9 leaves it
        AppHost.tap("tab5")
        assertTrue(shown("fwRedDot"))
        // The dismissal takes effect on the dot only when the tab is shown again, hence the switch
        // to tab 0 and back.
        FirmwareUpdateChecker.dismiss(AppHost.top, "9.9.9")
        AppHost.tap("tab0")
        AppHost.tap("tab5")
        assertFalse(shown("fwRedDot"))
        AppHost.tap("btnFwUpgrade")
        assertTrue(AppHost.top is FwUpgradeActivity)
    }

    @Test
    fun withoutALinkEachSendSaysSo() {
        AppHost.launch()
        AppHost.tap("tab5")
        val steps = listOf({ AppHost.slide("maxCurrentSeek", 0) }, { AppHost.tap("switchSound") },
            { AppHost.tap("btnSaveBattery") }, { AppHost.tap("btnPairing"); AppHost.tap("btnConfirm") })
        // The toasts are cleared before each step, so the assertion reads the toast that this step
        // produced.
        for (step in steps) { ShadowToast.reset(); step(); assertEquals("未连接", ShadowToast.getTextOfLatestToast()) }
        // Step 0 of the current bar is 10 A.
        assertEquals(10, prefs.getInt("maxCurrent", 0))        // kept on the phone all the same
        // The pairing dialog closes even though the send failed.
        assertFalse("开始配对" in AppHost.texts())
    }

    // ---- the rules the jobs rest on ----

    @Test
    fun batterySpecsFollowTypeAndSeries() {
        AppHost.launch()
        AppHost.tap("tab5")
        fun specs() = listOf(text("specMaxV"), text("specMinV"), text("specMaxA"))
        AppHost.tap("typeLeadacid")                            // 6 series are not offered: 1
        // The lead-acid chips offer only 1 to 3 series, so the selection drops to 1.
        assertEquals(listOf("14.4V", "10.8V", "61.7A"), specs())
        assertEquals(listOf("1串", "2串", "3串"), AppHost.texts().filter { it.endsWith("串") })
        AppHost.tap("2串")
        // Voltages scale with the series count: 28.8 is 2 × 14.4 and 21.6 is 2 × 10.8.
        assertEquals(listOf("28.8V", "21.6V", "30.8A"), specs())
        AppHost.tap("锂电池")                                   // 2 series are not offered: 4
        // Switching to lithium at 4 series gives 16.8 = 4 × 4.2 and 14 = 4 × 3.5.
        assertEquals(listOf("16.8V", "14V", "52.9A"), specs())
    }

    @Test
    fun storedLimitsOutOfRangeFallBack() {
        // These are written before launch so the tab reads them at its start; each lies outside
        // its bar's range and must fall back.
        RuntimeEnvironment.getApplication().getSharedPreferences("evx_settings", 0).edit()
            .putInt("maxSpeed", 55).putInt("maxCurrent", 9).putInt("baseSize", 600).commit()
        AppHost.launch()
        AppHost.tap("tab5")
        assertEquals(listOf("30 km/h", "30 A", "500 rpx"), listOf(text("maxSpeedValue"), maxCurrent(), text("baseSizeValue")))
        // The bars' positions match the shown values: 30 km/h is step 4, 30 A is step 20 and 500
        // rpx is step 30.
        assertEquals(listOf(4, 20, 30), listOf("maxSpeedSeek", "maxCurrentSeek", "baseSizeSeek").map { (AppHost.find(it) as SeekBar).progress })
    }
}
