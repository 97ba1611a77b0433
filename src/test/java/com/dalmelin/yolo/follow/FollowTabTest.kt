/*
 * Drives the follow tab with the app paired to the vehicle through pair(), which sends packets on
 * its own while the remote it carries moves. Tests wait on view texts and on FollowSimView.state
 * as those packets arrive, then act through pinches, switch taps, slider touches, the direction
 * dialog and the double tap on btnDSet. They check what the app shows and what the vehicle got:
 * its vmax and vspd fields and the SETD8, $VMAX and $VSPD lines recorded in heard.
 */
package com.dalmelin.yolo.follow

import android.widget.Switch
import com.dalmelin.yolo.pair
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.text
import com.dalmelin.yolo.ui.view.FollowSimView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The follow tab's jobs, from the app's start against the vehicle stand-in and the remote it carries round. */
@RunWith(RobolectricTestRunner::class)
class FollowTabTest {
    /**
     * Each test ends the app through AppHost.ending().
     */
    @get:Rule val run = AppHost.ending()

    /**
     * The simulation view is looked up again on each call, since a relaunch replaces it.
     */
    private fun sim() = AppHost.find("simView") as FollowSimView

    @Test
    fun monitorShowsTheRemoteAroundTheCarAndZooms() {
        pair()
        AppHost.tap("tab4")
        AppHost.waitFor("C point") { sim().state.cPos != null }
        val c0 = sim().state.cPos!!
        // Waiting for both coordinates to change shows that C follows the remote's movement and is
        // not a single snapshot.
        AppHost.waitFor("the remote moving") { sim().state.cPos!!.x != c0.x && sim().state.cPos!!.y != c0.y }
        // The distance is distFront with one decimal and a trailing ".0" dropped: 3.0 shows as "3
        // 米" and 2.5 as "2.5 米".
        assertEquals("${"%.1f".format(sim().state.distFront).trimEnd('0').trimEnd('.')} 米", text("distV1Value"))
        assertTrue(text("freqC4Value").matches(Regex("\\d+ Hz")) && text("pwMBValue").matches(Regex("-\\d+\\.\\ddBm")))
        assertTrue(followYaw().endsWith("°") && text("wheel1Value").matches(Regex("-?\\d+")))
        assertEquals("停止（引擎待机）", text("actionValue"))   // no D point: the vehicle stands
        AppHost.pinch("simView", 2f)
        assertTrue("双指缩放 2.00x" in text("simTitle"))
        // A second 2x pinch would give 4x, but the zoom is capped, so the title shows 3.00x.
        AppHost.pinch("simView", 2f)
        assertTrue("双指缩放 3.00x" in text("simTitle"))   // 3x at most
        AppHost.tap("sectorSwitch")
        assertFalse(sim().state.showSectorBoard)
        AppHost.launch()
        AppHost.tap("tab4")
        // The sector switch's off state is kept across a relaunch, both in the switch and in the
        // view's state.
        assertFalse((AppHost.find("sectorSwitch") as Switch).isChecked || sim().state.showSectorBoard)
    }

    @Test
    fun speedSlidersSendTheLimitsWithinTheirRanges() {
        val v = pair()
        AppHost.tap("tab4")
        // The slider ends at 3.5 km/h, which reaches the vehicle as 35, in tenths.
        AppHost.touch("vmaxSeek", 0.9f, 0.5f, 0.5f, 0.5f)    // pressed away from the thumb
        AppHost.touch("vspdSeek", 0.1f, 0.5f, 0f, 0.5f)
        assertEquals("3.5 km/h", text("vmaxText"))
        assertEquals("0.0 km/h", text("vspdText"))              // below 1.0 km/h: shown, not sent
        // Full travel gives 8.0 km/h, sent as 80.
        AppHost.touch("vspdSeek", 0.5f, 0.5f, 1f, 0.5f)
        AppHost.waitFor("\$VMAX and \$VSPD") { v.vmax == 35 && v.vspd == 80 }
        assertEquals("8.0 km/h", text("vspdText"))
        // Only one $VSPD line arrives, so the earlier 0.0 km/h was never sent.
        assertEquals(listOf("\$VMAX,35,#", "\$VSPD,80,#"), v.heard.filter { it.startsWith("\$VMAX") || it.startsWith("\$VSPD") })
    }

    @Test
    fun directionDialogSetsTheDPointAndTheVehicleFollowsTheRemote() {
        val v = pair()
        AppHost.tap("tab4")
        AppHost.tap("btnDDef")
        // A touch at 95% of the width falls in the right-hand sector, which sends SETD8.2 and
        // places D 2.5 m to the right.
        AppHost.touch("dsecCanvas", 0.95f, 0.5f)                 // the right-hand sector
        // the app draws D at once; a packet the vehicle sent before SETD8 may clear it, the next brings it back
        AppHost.waitFor("SETD8") { "SETD8.2#" in v.heard && text("dpointStatusValue") == "已设置" }
        assertEquals("D点坐标：X=2.500m, Y=0.000m（小车坐标系）", text("dpointCoords"))
        assertTrue(ShadowToast.showedToast("D点已设: 右侧·2.5m，遥控单击开始跟随"))
        // The vehicle needs time to pick up the D point and start turning on the spot, hence the
        // 20 s limit.
        AppHost.waitFor("following", 20_000) { "跟随执行中（BHI6）" in text("simTitle") && text("actionValue").startsWith("原地") }
        assertEquals("原地转向", text("driveDirValue"))
        // reset clears the app's copy; the vehicle's next F packet brings its D point back
        AppHost.find("btnDReset").performClick()
        assertEquals("未设置", text("dpointStatusValue"))
        assertTrue(ShadowToast.showedToast("D点(跟随目标)已重置"))
        AppHost.waitFor("the vehicle's D point") { text("dpointStatusValue") == "已设置" }
    }

    @Test
    fun doubleTapSetsTheDPointWhereTheRemoteIs() {
        pair()
        AppHost.tap("tab4")
        // The remote's loop has to touch V1 and leave it before a double tap is allowed, which can
        // take up to 40 s.
        AppHost.waitFor("remote touched V1 and left", 40_000) {
            text("dpointPa7OnceValue") == "已触碰" && text("dpointPa7CurValue") == "0" && sim().state.cPos != null
        }
        val btn = AppHost.find("btnDSet")
        // Two back-to-back clicks make a double tap; cPos is read straight after, so it still
        // matches the point the app used.
        btn.performClick(); btn.performClick()                  // read before the vehicle's next packet
        val c = sim().state.cPos!!
        assertEquals("已设置", text("dpointStatusValue"))
        assertEquals("D点坐标：X=${"%.3f".format(c.x)}m, Y=${"%.3f".format(c.y)}m（小车坐标系）", text("dpointCoords"))
        assertTrue(ShadowToast.showedToast("D点(跟随目标)已设置"))
    }

    @Test
    fun anchorCalibrationCardShowsTheSnapshot() {
        pair()
        AppHost.tap("tab4")
        // The vehicle reports its anchors calibrated in this power-on, so the title shows the
        // calibrated form.
        AppHost.waitFor("calibrated") { text("anchorCalTitle") == "锚点校准（BHI4校准快照，本次上电已校准）" }
        assertEquals("测 0.92m / 真 0.90m（偏 0.02m）", text("anchor2Value"))
        assertEquals("b4 1.2cm / b1 0.8 / b3 1.0 / bM 0.9", text("anchor7Value"))
    }
}
