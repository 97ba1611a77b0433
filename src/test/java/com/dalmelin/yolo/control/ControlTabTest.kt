/*
 * Drives the control tab through the running app with Robolectric, one test per job and then the
 * rules those jobs rest on. Each test but the last starts from control(), which edits the first
 * vehicle in EvxVehicle.vehicles before connecting, so the app reads that state on its first
 * exchange; it then pairs, waits for telemetry, opens tab1 and waits until the tab's voltage line
 * leaves its placeholder. Tests act through AppHost by view id or visible text, move the vehicle's
 * stick or link, and check view texts, the latest toast, the vehicle's fields and the lines
 * recorded in its heard list. Waits poll with a limit, and some take a longer one where the app's
 * own steps take seconds.
 */
package com.dalmelin.yolo.control

import android.widget.SeekBar
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.stubs.EvxVehicle
import com.dalmelin.yolo.stubs.Vehicle
import com.dalmelin.yolo.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The control tab's jobs, run from the app's start against the vehicle stand-in. */
@RunWith(RobolectricTestRunner::class)
class ControlTabTest {
    /**
     * Wraps every test in AppHost.ending(), so what a test leaves behind is ended before the next
     * one starts.
     */
    @get:Rule val run = AppHost.ending()

    /** The first vehicle as [setup] leaves it, paired as in [pair], with the control tab open. */
    private fun control(setup: Vehicle.() -> Unit = {}): Vehicle {
        // The order matters: setup runs after launch but before btnConnect, so the listed vehicle
        // already carries it when the scan finds it.
        AppHost.launch()
        val v = EvxVehicle.vehicles[0].apply(setup)
        AppHost.tap("btnConnect")
        AppHost.waitFor("vehicles") { "贵州钢铁侠1" in AppHost.texts() }
        AppHost.tap("贵州钢铁侠1")
        // Telemetry reaching the home tab is the sign that the link is up, so tab1 is only opened
        // on a live link.
        AppHost.waitFor("telemetry") { text("battVehicleVoltage") == "车辆 52.4V" }
        AppHost.tap("tab1")
        // The tab is ready once its voltage line no longer shows the "--" placeholders from before
        // the tab's first frame.
        AppHost.waitFor("the tab's J") { "电压  前 --V ｜ 后 --V" !in AppHost.texts() }
        return v
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Setting progress from code goes through the SeekBar's change listener the same way a drag
     * would, so the description text and the saved values follow.
     */
    private fun seek(id: String, p: Int) { (AppHost.find(id) as SeekBar).progress = p }

    @Test
    fun phoneDrivesOnceTheExamIsPassedAndLetsGoOnLeavingTheTab() {
        // exam = 1 makes the vehicle report a passed exam, which is what unlocks the main button.
        val v = control { exam = 1 }
        AppHost.waitFor("unlock") { text("btnMainText") == "手机控制" }
        AppHost.tap("btnMain")
        assertEquals("控制模式: 手机控制", text("statusCtrl"))
        AppHost.tap("btnThrottle")
        AppHost.tap("btnDrive")
        assertEquals(listOf("油门模式", "驱动模式: 前驱"), listOf(text("btnThrottleText"), text("statusDrive")))
        AppHost.drag("joystick", 0f, -1f, 2000)
        // A full forward stick in front drive and throttle mode must reach the vehicle as a $C
        // line, alongside the P1 that switched phone control on.
        assertTrue(v.heard.containsAll(listOf("P1", "\$C,100,0,0,0,2,1,#")))
        assertTrue(text("m1Speed").toDouble() > 3)   // throttle mode: full stick is 6 km/h
        AppHost.tap("tab0")
        // Leaving the tab must send P0; last { } looks only at the latest P0 or P1, so an earlier
        // P0 cannot satisfy the wait.
        AppHost.waitFor("P0") { v.heard.last { it == "P1" || it == "P0" } == "P0" }
    }

    @Test
    fun directionBarsAndPressureFollowTheVehicle() {
        val v = control { fp = 80 }
        // With the default scale, 1650 on the first axis and 300 on the second read as straight up
        // at 100%.
        v.stick = intArrayOf(1650, 300)                // the remote's stick pushed fully up
        AppHost.waitFor("stick up") { text("statusDirection") == "方向: 上" }
        assertEquals(listOf("100%", "0%"), listOf(text("valueUp"), text("valueDown")))
        // fp = 80 from setup is shown directly as the front percentage.
        assertEquals("80%", text("frontValue"))
        assertEquals("电压  前 2.64V ｜ 后 1.65V", text("voltageLine"))
    }

    @Test
    fun pressureSettingsOpenWithTheVehiclesAndAreSaved() {
        val v = control { rp = 40 }
        AppHost.tap("btnPressure")
        // The dialog opens with the vehicle's stored rear value of 40, not a default.
        assertEquals("当前值: 40%", text("rearDesc"))    // from the vehicle's presscfg
        seek("frontSeek", 70)
        assertEquals("当前值: 70%", text("frontDesc"))
        AppHost.tap("reverseSwitch")
        AppHost.tap("btnSave")
        AppHost.waitFor("SETPRESS") { v.fp == 70 }
        // Only the front value changed, so rp stays 40, and the reverse switch turns pr from 0 to
        // 1.
        assertEquals(listOf(40, 1), listOf(v.rp, v.pr))
        assertEquals("压力传感器设置已保存", toast())
    }

    @Test
    fun rampSettingsAreSent() {
        val v = control()
        AppHost.tap("btnRamp")
        seek("bhi1Seek", 3)
        // Progress 3 maps to 2.5 s; the same value then appears in $RMP and in the toast.
        assertEquals("速度 0→80 提升用时: 2.5 秒", text("bhi1Desc"))
        AppHost.tap("btnSave")
        AppHost.waitFor("\$RMP") { v.ramp == 2.5 }
        // The second field, 4.0, is the throttle ramp, which the dialog left unchanged and the
        // toast shows as 4s.
        assertTrue("\$RMP,2.5,4.0,#" in v.heard)
        assertEquals("提速已保存: 遥控2.5s / 油门4s", toast())
    }

    @Test
    fun brakeModeIsSent() {
        val v = control()
        AppHost.tap("btnBrake")
        AppHost.tap("电流制动")
        AppHost.waitFor("\$BK") { v.brake == 1 }
        assertEquals("已切换: 电流制动", toast())
    }

    @Test
    fun joystickCalibrationRecordsCentreAndRangeAndSendsThem() {
        val v = control()
        AppHost.tap("btnCalib")
        AppHost.tap("确定")
        v.stick = intArrayOf(1700, 1600)               // where the remote's stick rests
        AppHost.waitFor("live values") { "YL值: 1700" in AppHost.texts() }
        // Step 1 samples the resting stick for several seconds, hence the 12 s limit.
        AppHost.waitFor("step 2", 12_000) { AppHost.find("step2").isShown }
        // Holds the stick for 500 ms at each end of both axes and then back at rest, so step 2
        // records 400 to 2900 on YL and 350 to 3000 on SC.
        for (p in listOf(400 to 1600, 2900 to 1600, 1700 to 350, 1700 to 3000, 1700 to 1600)) {
            v.stick = intArrayOf(p.first, p.second); AppHost.pump(500)
        }
        AppHost.waitFor("result", 17_000) { AppHost.find("step3").isShown }
        assertEquals("中心值: YL=1700, SC=1600", text("resultCenter"))
        assertEquals("范围: YL=400-2900, SC=350-3000", text("resultRange"))
        AppHost.waitFor("SETMAX") { v.heard.any { it.startsWith("SETMAX") } }
        // The whole calibration goes out as one SETMAX line with maximum, minimum and centre per
        // axis, followed by DIRTHRESH:80.
        assertEquals("SETMAX.SCMAX:3000.YLMAX:2900.SCMIN:350.YLMIN:400.SCCENTER:1600.YLCENTER:1700.DIRTHRESH:80#",
            v.heard.last { it.startsWith("SETMAX") })
        AppHost.tap("btnConfirm")
        v.stick = intArrayOf(400, 1600)
        // After confirming, YL 400 is the new minimum, so the same stick position now reads 100%
        // left instead of 76%.
        AppHost.waitFor("the new scale") { text("valueLeft") == "100%" }   // the default scale gives 76%
        // The new bounds are also stored in the evx_ctrl preferences, so they outlast the session.
        assertEquals(400, AppHost.top.getSharedPreferences("evx_ctrl", 0).getInt("cMinYl", 0))
    }

    @Test
    fun uncalibratedCompassIsSuggestedAndCalibrated() {
        // magcal = 0 reports an uncalibrated compass, which is what brings up the suggestion
        // dialog.
        val v = control { magcal = 0 }
        AppHost.waitFor("suggestion") { "偏航校准建议" in AppHost.texts() }
        AppHost.tap("去校准")
        AppHost.tap("开始校准")
        assertTrue("手动360°旋转车辆" in AppHost.texts())
        AppHost.waitFor("result") { toast() == "校准完成" }
        assertTrue("MAGCAL2#" in v.heard)
    }

    // ---- the rules the jobs rest on ----

    @Test
    fun phoneControlIsLockedWithoutAPassAndEndsWithTheLink() {
        val v = control()
        AppHost.tap("btnMain")
        // Without a passed exam the tap only shows the lock toast, and no P1 is sent.
        assertEquals("完成新手考试后解锁", toast())
        assertFalse("P1" in v.heard)
        v.exam = 1
        // Dropping the link makes the app ask for the exam state again on the new link, so the
        // exam = 1 set above is only seen after the reconnect.
        v.dropLink()                                   // the exam is asked again on the new link
        AppHost.waitFor("unlock", 15_000) { text("btnMainText") == "手机控制" }
        AppHost.tap("btnMain")
        v.dropLink()
        // Losing the link locks the button again and returns the mode to the remote.
        AppHost.waitFor("lock on the lost link") { text("btnMainText") == "完成新手考试后解锁" }
        assertEquals("控制模式: 遥控模式", text("statusCtrl"))
        AppHost.waitFor("unlock", 15_000) { text("btnMainText") == "手机控制" }
        // Phone control is not switched back on after the reconnect, so exactly one P1 was ever
        // sent.
        assertEquals(1, v.heard.count { it == "P1" })  // phone control stays off after the reconnect
    }

    @Test
    fun joystickReadbackIsTakenOnlyWhenSound() {
        // With scmin at 1000, a second-axis reading of 1000 sits at the bound and reads as full
        // up.
        val v = control { joyCfg["scmin"] = 1000 }
        v.stick = intArrayOf(1650, 1000)
        AppHost.waitFor("full up") { text("valueUp") == "100%" }
        fun readback(vararg cfg: Pair<String, Int>): String {
            val n = v.heard.count { it == "DATAYES" }
            v.joyCfg.putAll(cfg)
            // The joystick settings come with the tab's subscription, so leaving and reopening the
            // tab makes the vehicle send them again.
            AppHost.tap("tab0"); AppHost.tap("tab1")     // the page's settings come with its subscription
            // Counting DATAYES lines before and after ties the wait to this readback rather than
            // an earlier one.
            AppHost.waitFor("readback") { v.heard.count { it == "DATAYES" } > n }
            AppHost.pump(300)
            return text("valueUp")
        }
        // A minimum below 100 is refused, so the old scale stays and the same stick still reads
        // 100%.
        assertEquals("100%", readback("scmin" to 50))        // a bound below 100: refused, the last one stays
        assertEquals("100%", readback("scmin" to 150, "scmax" to 3900))      // a range above 3000: refused as well
    }

    @Test
    fun poorRecalibrationIsReportedAndOffersARetry() {
        // magResult = 6 makes this calibration round come out poor, while magcal = 1 marks the
        // compass as already calibrated.
        val v = control { magResult = 6 }              // already calibrated; this round turns out poor
        AppHost.tap("btnMagcal")
        AppHost.tap("开始校准")
        AppHost.waitFor("result") { "校准质量不佳" in AppHost.texts() }
        AppHost.tap("立即重校")
        assertTrue("陀螺仪校准" in AppHost.texts())
        // A retry after a poor round leaves the vehicle's magcal at 1.
        assertEquals(1, v.magcal)
    }

    @Test
    fun withoutALinkTheSettingsSaySo() {
        // No pairing here: the three settings dialogs are opened with no link at all.
        AppHost.launch()
        AppHost.tap("tab1")
        AppHost.tap("btnRamp")
        AppHost.tap("btnSave")
        assertEquals("请先连接设备", toast())
        AppHost.tap("btnCancel")
        AppHost.tap("btnCalib")
        assertEquals("请先连接蓝牙设备", toast())
        AppHost.tap("btnPressure")
        AppHost.tap("btnSave")
        // The pressure dialog reports the failure inside the dialog rather than in a toast.
        assertTrue("保存失败：未连接设备或设备不支持发送数据" in AppHost.texts())
    }
}
