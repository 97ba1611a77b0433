// Stand-in for the phone's back camera (a device): registers camera "0" with Robolectric's camera service so
// that Camera2 and CameraX find and bind it, and, since no frames flow under Robolectric, hands each frame
// (a bitmap of a road scene with a bright figure) to the analyzer that CameraFragment set on its ImageAnalysis.
package com.dalmelin.yolo.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Size
import android.util.SizeF
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.FragmentActivity
import com.dalmelin.yolo.ui.fragment.CameraFragment
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object BackCamera {
    private val busy = AtomicBoolean(false)
    private var lastFrameMs = 0L

    /** Puts the camera into the camera service and gives CameraX the Camera2 backend a merged manifest names. */
    fun install() {
        busy.set(false); lastFrameMs = 0L
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        val sc = shadowOf(ch)
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (s in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480)))
            listOf(0x21, 0x22, 0x23).forEach { map.addOutputSize(it, s) } // HAL formats: BLOB (JPEG), PRIVATE, YUV_420_888
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        sc.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        sc.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        sc.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.25f))
        sc.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        sc.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        sc.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
        sc.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(0.6f, 8f))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", ch)
        // CameraX keeps one provider per process; the sandbox outlives an app run, so start it afresh
        runCatching { ProcessCameraProvider.shutdown().get(5, TimeUnit.SECONDS) }
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
    }

    /** What the camera sees: sky, a grey road between verges, and a bright figure standing on the road. */
    fun scene(w: Int = 720, h: Int = 1280): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint()
        c.drawColor(Color.rgb(140, 180, 240))
        p.color = Color.rgb(60, 130, 60); c.drawRect(0f, h * 0.4f, w.toFloat(), h.toFloat(), p)
        p.color = Color.rgb(96, 96, 100)
        c.drawPath(android.graphics.Path().apply {
            moveTo(w * 0.42f, h * 0.4f); lineTo(w * 0.58f, h * 0.4f); lineTo(w * 1f, h.toFloat()); lineTo(0f, h.toFloat()); close()
        }, p)
        p.color = Color.rgb(245, 245, 245)
        c.drawRect(w * 0.42f, h * 0.46f, w * 0.58f, h * 0.72f, p)
        return bmp
    }

    /** One camera frame of [bmp] as CameraX hands it to an analyzer (RGBA_8888, upright). */
    class Frame(private val bmp: Bitmap) : ImageProxy {
        private var crop = Rect(0, 0, bmp.width, bmp.height)
        private val plane by lazy {
            val buf = ByteBuffer.allocateDirect(bmp.byteCount).also { bmp.copyPixelsToBuffer(it); it.rewind() }
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = bmp.width * 4
                override fun getPixelStride() = 4
                override fun getBuffer() = buf
            }
        }
        private val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = System.nanoTime()
            override fun getRotationDegrees() = 0
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        override fun close() {}
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, bmp.width, bmp.height) }
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getHeight() = bmp.height
        override fun getWidth() = bmp.width
        override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
        override fun getImageInfo() = info
        override fun getImage() = null
        override fun toBitmap() = bmp
    }

    /**
     * Hands [frame] to the analyzer of the camera fragment's bound ImageAnalysis on its executor, dropping it
     * while the previous frame is still analysed (STRATEGY_KEEP_ONLY_LATEST). False when nothing is bound.
     */
    fun deliver(fragment: CameraFragment, frame: Bitmap): Boolean {
        val ia = runCatching { fragment.imageAnalysis }.getOrNull() ?: return false
        if (ia.camera == null || !busy.compareAndSet(false, true)) return false
        fun field(name: String) = ImageAnalysis::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ia)
        val analyzer = field("mSubscribedAnalyzer") as? ImageAnalysis.Analyzer
        val executor = field("mSubscribedAnalyzerExecutor") as? Executor
        if (analyzer == null || executor == null) { busy.set(false); return false }
        runCatching { executor.execute { try { analyzer.analyze(Frame(frame)) } finally { busy.set(false) } } }
            .onFailure { busy.set(false) }
        return true
    }

    /** Called while the host lets time pass: about 10 frames a second to a shown camera tab. */
    fun tick(activity: android.app.Activity) {
        val now = android.os.SystemClock.uptimeMillis()
        if (now - lastFrameMs < 100) return
        val f = (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filterIsInstance<CameraFragment>()?.firstOrNull { it.isVisible } ?: return
        if (deliver(f, scene())) lastFrameMs = now
    }
}
