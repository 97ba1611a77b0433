package com.dalmelin.yolo.camera

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.ui.activity.CameraProbeActivity
import com.dalmelin.yolo.ui.fragment.CameraFragment
import com.dalmelin.yolo.util.AttitudeTracker
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

/** The camera tab from the app's start: the host grants the camera, the back camera stand-in feeds frames. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTabTest {
    @get:Rule val run = AppHost.ending()

    private fun fragment() = (AppHost.top as androidx.fragment.app.FragmentActivity)
        .supportFragmentManager.findFragmentByTag("tab2") as CameraFragment

    /** Lets time pass until [done] (the camera, the models and the analysis run on their own threads). */
    private fun until(done: () -> Boolean) {
        repeat(500) { if (done()) return; AppHost.pump(20) }
    }

    private fun openCamera(): CameraFragment {
        AppHost.launch()
        AppHost.tap("tab2")
        until { fragment().binding.overlayView.boxTexts.isNotEmpty() }
        return fragment()
    }

    @Test
    fun grantButtonStartsTheEngineAfterARefusal() {
        AppHost.launch()
        AppHost.allowPermissions = false
        AppHost.tap("tab2")
        val b = fragment().binding
        assertTrue(b.permBox.isShown)
        assertFalse(b.controlCard.isShown || b.bevPanel.isShown)
        AppHost.allowPermissions = true
        AppHost.tap("btnGrant")
        until { b.overlayView.boxTexts.isNotEmpty() }
        assertFalse(b.permBox.isShown)
        assertTrue(b.controlCard.isShown && b.bevPanel.isShown)
        assertTrue(b.overlayView.boxTexts.isNotEmpty())
    }

    @Test
    fun brightFigureBecomesALabelledBoxAndABevObject() {
        val b = openCamera().binding
        val ov = b.overlayView
        // the figure stands in the middle of the frame, 26% of its height tall: about 3.3 m for a person
        val label = ov.boxTexts.single()
        assertTrue(label, label.startsWith("人 ") && label.endsWith("m"))
        val box = ov.screenBoxes.single()
        assertEquals(0.5f, box.rect.centerX() / ov.width, 0.03f)
        assertEquals(3.3f, box.dist!!, 0.3f)
        val bev = b.bevView.frameProvider!!
        until { bev()!!.objects.isNotEmpty() }
        val obj = bev()!!.objects.single()
        assertEquals("人", obj.label)
        assertEquals(3.3f, obj.yM, 0.4f)
    }

    @Test
    fun depthAndRoadRunOnTheFrame() {
        val ov = openCamera().binding.overlayView
        until { ov.roadPath != null && ov.roadStatus?.distance != null }
        assertEquals(256 * 256, ov.depthMap!!.size)
        assertTrue(ov.depthScale > 0f)
        // the bright figure breaks the road's depth: a hazard ahead, at a distance from the fitted scale
        assertTrue(ov.roadStatus!!.hazard)
        assertNotNull(ov.roadStatus!!.distance)
        assertTrue(ov.roadPath!!.size >= 2)
    }

    @Test
    fun buttonsSwitchArrowRoadAndModelResolution() {
        val f = openCamera()
        val b = f.binding
        val before = b.overlayView.screenBoxes.single().rect
        AppHost.tap("btnArrow")
        assertFalse(b.drivingArrowView.isShown)
        assertEquals("箭头：关", b.btnArrow.text)
        AppHost.tap("btnRoad")
        assertFalse(b.overlayView.isHudVisible)
        assertEquals("路面：关", b.btnRoad.text)
        AppHost.tap("btnReso")
        AppHost.tap("流畅 480（低延迟）")
        AppHost.pump(300)
        b.overlayView.event(Size(1, 1), Size(1, 1), null)
        until { b.overlayView.screenBoxes.isNotEmpty() }
        assertEquals("分辨率：流畅", b.btnReso.text)
        assertTrue(f.requireContext().getSharedPreferences("yolo", Context.MODE_PRIVATE).getBoolean("smooth", false))
        // the 480 model finds the figure at the same place on screen
        val after = b.overlayView.screenBoxes.single().rect
        assertEquals(before.centerY(), after.centerY(), before.height() * 0.1f)
    }

    @Test
    fun bevPanelDoubleTapAndSettings() {
        val b = openCamera().binding
        fun doubleTap() {
            val t = SystemClock.uptimeMillis()
            listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 120L to MotionEvent.ACTION_DOWN, 170L to MotionEvent.ACTION_UP)
                .forEach { (dt, a) -> b.bevPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, a, 20f, 20f, 0)) }
            AppHost.pump()
        }
        doubleTap()
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, b.bevPanel.layoutParams.width)
        doubleTap()
        assertTrue(b.bevPanel.layoutParams.width > 0)
        AppHost.tap("bevGear")
        assertTrue("BEV 空间图设置" in AppHost.texts())
        AppHost.tap("显示 BEV 空间图")
        AppHost.back()
        assertFalse(b.bevPanel.isShown)
    }

    @Test
    fun attitudeLeansOnGravityAndTheAnchorGivesTheHeading() {
        val sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val sensors = listOf(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR)
            .associateWith { SensorBuilder.newBuilder().setType(it).build().also { s -> shadowOf(sm).addSensor(s) } }
        openCamera()
        AppHost.tap("bevGear")
        AppHost.tap("磁力计锚定（远离车身使用）")
        AppHost.back()
        var t = 1_000_000L
        fun send(type: Int, vararg v: Float) = sensors.getValue(type).let { s ->
            if (type == Sensor.TYPE_GYROSCOPE) t += 10_000_000L                 // 100 Hz, at rest
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, v).setTimestamp(t).build(), s)
        }
        /** The phone upright, leant back by [deg]: what the accelerometer reads, long enough to settle its low-pass. */
        fun leant(deg: Double) = repeat(200) { send(Sensor.TYPE_ACCELEROMETER, 0f, (9.81 * cos(Math.toRadians(deg))).toFloat(), (9.81 * sin(Math.toRadians(deg))).toFloat()) }
        leant(0.0)
        repeat(2) { send(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0f) }
        assertEquals(0f, AttitudeTracker.latest()!!.sensorPitchDeg, 0.05f)
        leant(30.0)
        send(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0f)
        // one gyro step moves the attitude 2% of the way to the accelerometer's 30°
        assertEquals(0.57f, AttitudeTracker.latest()!!.sensorPitchDeg, 0.05f)
        // the rotation vector: upright, turned clockwise to heading 120° (a quarter turn about x, then about the vertical)
        val h = Math.toRadians(-60.0); val q = sqrt(0.5)
        send(Sensor.TYPE_ROTATION_VECTOR, (cos(h) * q).toFloat(), (sin(h) * q).toFloat(), (sin(h) * q).toFloat(), (cos(h) * q).toFloat())
        send(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0f)
        assertEquals(120f, AttitudeTracker.latest()!!.yawDeg, 0.5f)
    }

    @Test
    fun teachingModeShowsTheFrameAndBackLeavesIt() {
        val b = openCamera().binding
        AppHost.tap("btnDemo")
        assertTrue(b.demoView.isShown)
        assertFalse(b.controlCard.isShown || b.overlayView.isShown || b.bevPanel.isShown)
        // the frozen frame fills the view from its top-left: the figure's middle is bright
        val v = b.demoView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        val s = maxOf(v.width / 720f, v.height / 1280f)
        assertTrue(Color.red(bmp.getPixel((360 * s).toInt(), (750 * s).toInt())) > 230)
        AppHost.back()
        assertFalse(b.demoView.isShown)
        assertTrue(b.controlCard.isShown && b.overlayView.isShown && b.bevPanel.isShown)
        assertFalse(AppHost.top.isFinishing)
    }

    @Test
    fun probeWritesWhatTheCamerasReport() {
        val a = AppHost.launch()
        a.startActivity(Intent(a, CameraProbeActivity::class.java))
        val file = File(a.getExternalFilesDir(null), "uw-probe.txt")
        until { file.exists() }
        val text = file.readText()
        assertTrue(text, "id=0 facing=BACK" in text && "focal=[4.25]" in text && "camX id=0" in text)
        assertEquals(text.replace('\n', ' '), AppHost.texts().single())
    }
}
