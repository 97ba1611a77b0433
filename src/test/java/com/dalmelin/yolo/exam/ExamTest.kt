package com.dalmelin.yolo.exam

import android.os.Looper
import android.view.View
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.pair
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.text
import com.dalmelin.yolo.ui.activity.ExamActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tutorial tab's exams as a user takes them: the manual exam with the phone joystick, and the follow placeholder. */
@RunWith(RobolectricTestRunner::class)
class ExamTest {
    @get:Rule val run = AppHost.ending()

    /** Holds the exam joystick fully to (dx, dy) (dy < 0 is forward) for [ms]. */
    private fun hold(dx: Float, dy: Float, ms: Long) = AppHost.drag("examJoystick", dx, dy, ms)

    private fun shown(id: String) = AppHost.find(id).visibility == View.VISIBLE

    @Test
    fun passingTheExamReachesTheVehicleAndUnlocksPhoneDriving() {
        val v = pair()
        AppHost.waitFor("exam banner") { shown("examBanner") }
        AppHost.tap("examBanner")
        assertTrue(AppHost.top is ExamActivity)
        hold(0f, -1f, 9_700)       // up the first leg
        hold(0f, 1f, 200)          // brake
        hold(-1f, 0f, 2_000)       // turn left on the spot, 45°/s
        hold(0f, -1f, 9_000)       // along the second leg into the goal
        assertEquals("恭喜通过", text("resultTitle"))
        AppHost.waitFor("exam ack") { v.exam == 1 && EvxBleManager.examState.value == EvxBleManager.ExamState.PASS }
        assertTrue("\$EXAM,SET,1,#" in v.heard)
        AppHost.tap("btnExamDone")
        assertFalse(shown("examBanner"))
        AppHost.tap("tab1")
        assertEquals("手机控制", text("btnMainText"))
    }

    @Test
    fun leavingTheCourseOrTheTimeLimitFailsAndRetryStartsOver() {
        AppHost.launch()
        AppHost.tap("tab3")
        AppHost.tap("新手驾驶考试")
        hold(0f, -1f, 12_000)      // straight on past the bend
        assertEquals("未通过", text("resultTitle"))
        assertTrue(text("resultDetail").startsWith("车身驶出车道"))
        AppHost.tap("btnExamRetry")
        assertFalse(shown("examOverlay"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181))
        assertTrue(text("resultDetail").startsWith("超时"))
    }

    @Test
    fun followExamShowsItsPlaceholder() {
        AppHost.launch()
        AppHost.tap("tab3")
        AppHost.tap("自动跟随考试")
        assertTrue(shown("followPlaceholder") && !shown("examManualRoot"))
        AppHost.tap("btnFollowBack")
        assertTrue(AppHost.top.javaClass.simpleName == "EvxControlActivity")
    }

    /** The drive model the exam rests on. */
    @Test
    fun simulatorRampsBrakesAfterDebounceAndPivotsOnTheSpot() {
        val sim = ExamSim()
        repeat(70) { sim.step(100, 0, 0, 0, 100) }
        assertEquals(ExamParams.V4_C_MAX, sim.kmRamp, 1e-9)            // 0 → 80 in 7 s
        sim.step(0, 100, 0, 0, 50)
        assertFalse(sim.brakeOn)                                        // 50 ms of "down" is not yet a brake
        sim.step(0, 100, 0, 0, 50)
        assertTrue(sim.brakeOn && sim.kmRamp == 0.0 && sim.fx == 4)
        sim.reset(0.0, 0.0, 90.0)
        repeat(20) { sim.step(0, 0, 100, 0, 100) }
        assertEquals(180.0, sim.heading, 1e-6)                           // 45°/s for 2 s, in place
        assertEquals(0.0, sim.x, 1e-9); assertEquals(0.0, sim.y, 1e-9)
        assertEquals(40, sim.dominantVal(3, 0, 0, 40, 40))              // a tie goes to left, not right
        assertEquals(0, sim.dominantVal(4, 0, 0, 40, 40))
    }
}
