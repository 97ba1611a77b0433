/*
 * Builds a text report of camera capabilities in two phases: first synchronously from Camera2 for
 * each listed camera and its physical sub-cameras, then from CameraX once the provider future
 * completes. Both phases append to one StringBuilder, so the CameraX section follows the Camera2
 * one. The view shows a placeholder until the CameraX callback replaces it with the full report.
 * The callback also saves the same text to uw-probe.txt in the app's external files directory.
 */
package com.dalmelin.yolo.ui.activity

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import java.io.File

/**
 * 摄像头探针：dump Camera2/CameraX 看到的摄像头能力。
 * 结果显示在界面上，同时写入 getExternalFilesDir 下的 uw-probe.txt。
 */
class CameraProbeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tv = TextView(this).apply { textSize = 10f }
        val sb = StringBuilder()

        val cm = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        sb.appendLine("== Camera2 cameraIdList: ${cm.cameraIdList.contentToString()}")
        for (id in cm.cameraIdList) {
            // Each camera is guarded separately, so one that throws adds an ERR line and the loop
            // moves on to the next id.
            runCatching {
                val c = cm.getCameraCharacteristics(id)
                // Any facing other than BACK or FRONT, including a missing value, is reported as
                // EXTERNAL.
                val facing = when (c.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_BACK -> "BACK"
                    CameraCharacteristics.LENS_FACING_FRONT -> "FRONT"
                    else -> "EXTERNAL"
                }
                sb.appendLine("\n== id=$id facing=$facing")
                sb.appendLine("  focal=${c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.contentToString()}")
                sb.appendLine("  sensor=${c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)}")
                sb.appendLine("  maxDigZoom=${c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)}")
                sb.appendLine("  minFocusDist=${c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)}")
                sb.appendLine("  caps=${c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.contentToString()}")
                // The zoom ratio range key exists only from API 30, so older devices skip this
                // line.
                if (Build.VERSION.SDK_INT >= 30)
                    sb.appendLine("  zoomRatioRange=${c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)}")
                // 逻辑多摄的物理子摄像头
                val phy = c.physicalCameraIds.toTypedArray()
                sb.appendLine("  physicalIds=${phy.contentToString()}")
                // Each physical camera has its own guard, so one failing sub-camera does not drop
                // the rest; facing is printed here as the raw constant.
                for (p in phy) runCatching {
                    val pc = cm.getCameraCharacteristics(p)
                    sb.appendLine("    phy $p focal=${pc.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.contentToString()} sensor=${pc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)} facing=${pc.get(CameraCharacteristics.LENS_FACING)}")
                }.onFailure { sb.appendLine("    phy $p ERR $it") }
            }.onFailure { sb.appendLine("== id=$id ERR $it") }
        }

        val fut = ProcessCameraProvider.getInstance(this)
        // The main executor posts the listener, so it runs after onCreate has set the placeholder
        // and can update the TextView directly.
        fut.addListener({
            runCatching {
                val provider = fut.get()
                sb.appendLine("\n== CameraX availableCameraInfos:")
                for (info in provider.availableCameraInfos) {
                    val ci = Camera2CameraInfo.from(info)
                    val extra = if (Build.VERSION.SDK_INT >= 30)
                        ci.getCameraCharacteristic(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) else null
                    sb.appendLine("  camX id=${ci.cameraId} zoomRatioRange=$extra zoomStateValue=${info.zoomState.value}")
                }
            }.onFailure { sb.appendLine("CameraX ERR $it") }
            // Runs even when CameraX failed, so the Camera2 part is still shown.
            tv.text = sb.toString()
            // A failed write is swallowed and the report stays on screen.
            runCatching { File(getExternalFilesDir(null), "uw-probe.txt").writeText(sb.toString()) }
        }, ContextCompat.getMainExecutor(this))
        tv.text = "probing..."

        val sv = ScrollView(this).apply { addView(tv) }
        setContentView(sv)
    }
}
