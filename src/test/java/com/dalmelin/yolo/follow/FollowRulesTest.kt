/*
 * Tests the follow tab's rules by passing text frames straight to
 * EvxBleManager.handleReceivedData, with no vehicle linked. Frames are built as "$TAG," plus
 * comma-separated fields and "#\r\n": each field keeps its default unless a pair sets that index,
 * and when an index is set twice the last pair wins. After each frame the main looper is pumped,
 * so the views and the FollowSimView state can be read at once. followYaw first finds
 * contentFollow and looks up yawValue inside it, because home has a view with the same id.
 */
package com.dalmelin.yolo.follow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.dalmelin.yolo.R
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.text
import com.dalmelin.yolo.ui.view.FollowSimView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The follow tab's yaw (home has a yawValue of its own, found first by id). */
internal fun followYaw() = AppHost.top.findViewById<View>(R.id.contentFollow).findViewById<TextView>(R.id.yawValue).text.toString()

/** The rules the follow tab rests on, fed frames through the app's receive path with no vehicle linked. */
@RunWith(RobolectricTestRunner::class)
class FollowRulesTest {
    // Each test ends the app through AppHost.ending().
    @get:Rule val run = AppHost.ending()

    private fun open() { AppHost.launch(); AppHost.tap("tab4") }
    // handleReceivedData is a suspend function, so it runs in runBlocking; the pump then lets the
    // UI updates posted to the main looper run.
    private fun feed(frame: String) { runBlocking { EvxBleManager.handleReceivedData(frame.toByteArray()) }; AppHost.pump() }
    // For example, f(6 to 12) gives "$F,0,0,0,0,0,0,12,0,…#\r\n" with 41 fields, the seventh set
    // to 12.
    private fun frame(tag: String, base: List<Number>, v: Array<out Pair<Int, Number>>) =
        "\$$tag," + base.indices.joinToString(",") { i -> "${v.toMap()[i] ?: base[i]}" } + "#\r\n"
    /** F of the current layout (41 fields), all 0 but [v] (index to value). */
    private fun f(vararg v: Pair<Int, Number>) = frame("F", List(41) { 0 }, v)
    /** L of the layout with signal powers (22 fields). */
    private fun l(vararg v: Pair<Int, Number>) =
        frame("L", listOf(30, 25, 20, 1, 1, 1, 20, 20, 20, 0, -780, -780, -780, -800, -800, -800, 20, 22, 1, 0, -780, -800), v)
    private fun color(id: String) = (AppHost.find(id) as TextView).currentTextColor
    // Two taps with no pump between them fall within the double-tap window; test 413 shows that
    // taps 600 ms apart do not.
    private fun twoTaps() { AppHost.tap("btnDSet"); AppHost.tap("btnDSet") }

    @Test
    fun actionDirectionAndHeadingTexts() {
        open()
        // Field indexes in the F frame that this test sets.
        val speed = 6; val action = 7; val cd = 4; val eph = 17; val efl = 18; val stg = 26; val zflags = 40
        // Each frame maps to the expected action text and drive direction joined by a space; the
        // frame string is the assertion message, so a failure names its frame.
        mapOf(
            f(speed to 12) to "直行 前进", f(efl to 1) to "停止（危险区） 停止", f(eph to 1) to "停止（入睡） 停止",
            f(eph to 2, cd to -300) to "停止（到达） 停止", f(eph to 3, cd to 500) to "停止（速度门退出） 停止",
            f() to "停止（引擎待机） 停止", f(action to 1, stg to 12, zflags to 8) to "行驶左转(12°) 后退",
            f(action to 4, stg to -30) to "原地右转(-30°) 原地转向", f(action to 9) to "未知 前进",
        ).forEach { (frame, shown) -> feed(frame); assertEquals(frame, shown, text("actionValue") + " " + text("driveDirValue")) }
        // Position fields are in millimetres and angles in tenths of a degree: 1200 and -800 give
        // C at (1.2, -0.8), 905 gives yaw 90.5°, 455 gives turn 45.5°, 450 gives lastADeg 45.0,
        // and mode 9 appears in the title.
        feed(f(0 to 1200, 1 to -800, 21 to 9, 24 to 905, 27 to 455, 28 to 30010, 9 to -99, 32 to 32767, 33 to 450))
        // A magnetometer value of 30010 is shown as "--".
        assertEquals(listOf("90.5°", "45.5°", "--"), listOf(followYaw(), text("turnValue"), text("magValue")))
        assertTrue(text("simTitle").endsWith("· 模式9"))
        val st = (AppHost.find("simView") as FollowSimView).state
        // carRotation is the turn negated: a turn of 45.5 draws the car at -45.5.
        assertEquals(listOf(1.2, -0.8, -45.5, 90.5, 45.0), listOf(st.cPos!!.x, st.cPos!!.y, st.carRotation.toDouble(), st.carYaw, st.lastADeg))
        // -99 in field 9 and 32767 in field 32 both mean "none", so both values stay null.
        assertNull(st.secQ); assertNull(st.lastLockYaw)         // -99: no sector, 32767: no lock yaw
        feed(f(27 to "NaN".toDouble(), 24 to -200, 28 to -1234))
        // The NaN turn leaves the turn text at the previous 45.5°, while -1234 shows as -123.4°.
        assertEquals(listOf("45.5°", "-123.4°"), listOf("turnValue", "magValue").map(::text))   // a NaN turn is not shown …
        // With no usable turn the car is drawn by its yaw negated: -200 gives -20.0°, so the
        // rotation is 20.
        assertEquals(20f, st.carRotation)                       // … and the car is drawn by its yaw
    }

    @Test
    fun distancesSignalsAndPowerLoss() {
        open()
        // Distances are in tenths of a metre, with a trailing ".0" dropped, so 25 shows as 2.5 and
        // 30 as 3; setting field 3 to 0 shows V1's offline overlay.
        feed(l(3 to 0, 1 to 25, 0 to 30))
        assertEquals(listOf("2.5 米", "3 米", "20 Hz"), listOf("distV1Value", "distMBValue", "freqV1Value").map(::text))
        assertEquals(View.VISIBLE, AppHost.find("overlayV1").visibility)   // locator V1 offline
        assertEquals(View.GONE, AppHost.find("overlayV3").visibility)
        // Power is in tenths of a dBm: -800 shows as -80.0dBm, coloured green.
        assertEquals("-80.0dBm" to Color.parseColor("#00B42A"), text("pwV1Value") to color("pwV1Value"))
        feed(l(13 to -900))                                     // 9.5 dB under the running baseline: red
        assertEquals("-90.0dBm" to Color.parseColor("#E53935"), text("pwV1Value") to color("pwV1Value"))
        // A 0 reading counts as a miss; the first two misses keep the last value on screen.
        feed(l(13 to 0)); feed(l(13 to 0))
        assertEquals("-90.0dBm", text("pwV1Value"))             // two misses keep the last reading
        // The third miss in a row shows the lost mark, and only for V1: V3's reading at field 15
        // is still shown.
        feed(l(13 to 0))
        assertEquals("丢", text("pwV1Value"))
        assertEquals("-80.0dBm", text("pwV3Value"))
    }

    @Test
    fun dPointNeedsTheRemoteTouchAndFollowsTheVehicle() {
        open()
        AppHost.tap("btnDDef")
        // With no link the direction dialog does not open; only the toast appears.
        assertTrue(ShadowToast.showedToast("蓝牙未连接") && ShadowDialog.getLatestDialog()?.isShowing != true)
        twoTaps()
        assertEquals("请先将遥控器触碰定位器V1", ShadowToast.getTextOfLatestToast())
        // A D packet of 35 fields with field 26 set to 1 reports PA7, that is, the remote touching
        // V1.
        feed("\$D," + List(35) { if (it == 26) 1 else 0 }.joinToString(",") + "#\r\n"); twoTaps()   // PA7 1 in a D packet
        assertEquals("请先让遥控器离开定位器V1", ShadowToast.getTextOfLatestToast())
        // Field 9 of L at 0 releases the touch, which leaves only the missing C point blocking the
        // double tap.
        feed(l(9 to 0)); twoTaps()
        assertEquals("等待遥控器C点数据，无法设置D点", ShadowToast.getTextOfLatestToast())
        feed(f(0 to 1500, 1 to 2000))
        AppHost.tap("btnDSet"); AppHost.pump(600); AppHost.tap("btnDSet")   // too slow for a double tap
        // Two taps 600 ms apart count as two single taps, so no D point is set.
        assertEquals("未设置", text("dpointStatusValue"))
        AppHost.pump(600); twoTaps()
        assertEquals("已设置", text("dpointStatusValue"))
        // The D point is taken from the current C point, 1500 and 2000 mm, and shown in metres to
        // three decimals.
        assertEquals("D点坐标：X=1.500m, Y=2.000m（小车坐标系）", text("dpointCoords"))
        feed("\$F,1500,2000,,,0,0,0,0#\r\n")
        // A short F frame with empty fields for dx and dy does not change the D point state.
        assertEquals("已设置", text("dpointStatusValue"))      // an F without dx/dy leaves it as it is
        // A full F frame with field 8 at 0 clears the app's D point and hides the reset button.
        feed(f(0 to 1500, 1 to 2000))                           // the vehicle has no D point active
        assertEquals("未设置" to View.GONE, text("dpointStatusValue") to AppHost.find("btnDReset").visibility)
        // With field 8 at 1, fields 2 and 3 give the vehicle's D point, so -2500 and 0 show as
        // X=-2.500 and Y=0.000.
        feed(f(8 to 1, 2 to -2500, 3 to 0))
        assertEquals("D点坐标：X=-2.500m, Y=0.000m（小车坐标系）", text("dpointCoords"))
        // Launching again shows the D point from before, so it is stored outside the activity.
        AppHost.launch(); AppHost.tap("tab4")                   // kept over a restart
        assertEquals("已设置", text("dpointStatusValue"))
        assertEquals("D点坐标：X=-2.500m, Y=0.000m（小车坐标系）", text("dpointCoords"))
    }

    @Test
    fun sectorBoardSkipsPointsThatAreNotNumbers() {
        open()
        val sim = AppHost.find("simView") as FollowSimView
        // Draws into a bitmap of the view's own size, so each frame's data really goes through the
        // drawing code.
        fun draw() = sim.draw(Canvas(Bitmap.createBitmap(sim.width, sim.height, Bitmap.Config.ARGB_8888)))
        val nan = Double.NaN
        feed(f(0 to nan, 1 to 2000)); draw()                    // C
        val dLeft = arrayOf(0 to 1500, 1 to 2000, 8 to 1, 2 to -2500, 31 to 1)   // D active, left of the car
        feed(f(*dLeft, 29 to nan, 30 to 0)); draw()             // D0
        feed(f(*dLeft, 29 to 500, 30 to 500, 36 to 1, 34 to nan, 35 to 0)); draw()   // purple F
        // The test passes if none of the three draws throws: the NaN point is stored in lastD0F
        // but skipped while drawing.
        assertTrue(sim.state.showSectorBoard && sim.state.lastD0F!!.x.isNaN())
    }

    @Test
    fun anchorCardRowsAndCalibrationState() {
        open()
        // The anchor card stays hidden until the first V4K frame arrives.
        assertEquals(View.GONE, AppHost.find("anchorCalCard").visibility)
        feed("\$V4K,21,25,23,20,24,22,7,21,25,15,120,80,100,0#\r\n")
        assertEquals("锚点校准（BHI4校准快照，本次上电未校准）", text("anchorCalTitle"))
        assertEquals("测 2.20m / 真 2.00m（偏 0.20m）", text("anchor1Value"))      // offset (b1 + b3) / 100
        // An offset of 0.70 m is shown in red, while 0.10 m in the next row is shown in blue.
        assertEquals("测 0.70m / 真 0.00m（偏 0.70m）" to Color.parseColor("#E53935"), text("anchor4Value") to color("anchor4Value"))
        assertEquals("测 2.10m / 真 2.00m（偏 0.10m）" to Color.parseColor("#1677FF"), text("anchor5Value") to color("anchor5Value"))
        assertEquals("b4 1.5cm / b1 12.0 / b3 8.0 / bM 10.0", text("anchor7Value"))
    }
}
