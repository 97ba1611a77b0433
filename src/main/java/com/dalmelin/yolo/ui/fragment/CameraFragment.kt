/*
 * Runs the live detection screen. Once camera permission is granted, it loads a TFLite detector,
 * binds a CameraX preview and an RGBA analysis stream, and runs every analysis frame through
 * resize, top-left padding, normalization and inference. The resulting boxes go to the overlay and
 * to a bird's-eye (BEV) engine. Two ONNX estimators load in the background and share a two-thread
 * pool, each running at most once per 1.5 s, to supply a depth map, road status and a drivable
 * path. A Camera2 capture callback turns lens focus distance into a smoothed metre value that the
 * BEV engine uses as a wall hint. Inference and interpreter close or replace are serialized by
 * inferLock plus a closed flag, and orientation is forced to landscape while shown, with a
 * detach/attach whenever the display orientation stops matching the inflated layout.
 */
package com.dalmelin.yolo.ui.fragment

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.dalmelin.yolo.R
import com.dalmelin.yolo.databinding.FragmentCameraBinding
import com.dalmelin.yolo.ui.activity.OverlayView
import com.dalmelin.yolo.util.AttitudeTracker
import com.dalmelin.yolo.util.BevEngine
import com.dalmelin.yolo.util.DepthEstimator
import com.dalmelin.yolo.util.DetectorUtils
import com.dalmelin.yolo.util.RoadPath
import com.dalmelin.yolo.util.SegmentEstimator
import com.dalmelin.yolo.util.Updater

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.common.ops.CastOp
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageOperator
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

/**
 * The fragment instance outlives its view. A layout swap (detach/attach) keeps every field here,
 * including the interpreter, camera provider, BEV engine and engineStarted, while onViewCreated
 * rebuilds the view-bound wiring each time.
 */
class CameraFragment : Fragment(R.layout.fragment_camera) {

    companion object {
        private const val TAG = "CameraFragment"

        // 模型输入尺寸：高清 640，流畅 480
        private val INPUT_HIGH = Size(640, 640)
        private val INPUT_SMOOTH = Size(480, 480)

        /** CameraFragmentClickListener 的转交目标：选中被点的档位，标题显示其缩放倍率。 */
        fun onScaleClick(fragment: CameraFragment, titleView: TextView, detailView: TextView, retryButton: TextView, index: Int, scale: Float, v: View) {
            // Only the tapped view's selected state and the title change. With a scale of 2f the
            // title reads "2.0x"; format uses the default locale, so the decimal separator can be
            // a comma.
            v.isSelected = true
            titleView.text = "${"%.1f".format(scale)}x"
        }
    }

    /**
     * Set in onViewCreated and cleared in onDestroyView. Callbacks that can run after the view is
     * gone (camera, worker threads, posted runnables) read _binding? instead of binding.
     */
    internal var _binding: FragmentCameraBinding? = null
    /**
     * Throws when the view is gone, so use it only on main-thread paths where the view is known to
     * exist.
     */
    internal val binding get() = _binding!!

    /**
     * Worker and analysis threads post overlay updates through this handler, because views must be
     * touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A single thread means the analyzer handles frames one at a time in arrival order. inferLock
     * only has to guard against close or replace from the main thread.
     */
    private val imageAnalysisExecutor by lazy { Executors.newSingleThreadExecutor() }

    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Created in startEngine and replaced in switchResolution. The analyzer reads it only inside
     * inferLock.
     */
    private lateinit var interpreter: Interpreter
    /**
     * Set only in onDestroyView. It is volatile because the analyzer thread and the postDelayed
     * bind retries read it.
     */
    @Volatile private var interpreterClosed = false
    // Interpreter.run 与 close/重建互斥，避免关闭后仍在推理
    private val inferLock = Any()
    /**
     * Makes startEngine run once per fragment instance. It stays true across layout swaps, which
     * lets onViewCreated rebind right away.
     */
    private var engineStarted = false
    private var permAsked = false // 本会话是否已自动申请过相机权限
    @Volatile private var permPending = false // 等待系统权限弹窗时 onPause 不还原竖屏
    /**
     * Chooses both the model file and inputSize, so changing it also requires a new interpreter, a
     * rebuilt imageProcessor and a rebind (switchResolution).
     */
    private var smoothMode = false
    private var arrowVisible = true
    private var roadVisible = true
    /**
     * Counts consecutive attempts that found no viewPort; reset to 0 as soon as one is found.
     */
    private var bindRetry = 0
    /**
     * Holds the upright size of the last analysis frame. This initial value is used only until the
     * first frame reports its size.
     */
    private var imageSize = Size(720, 1280)
    private var focalMm = 4.25f   // 焦距（mm），从相机特性读取
    private var sensorShortMm = 0f // 传感器短边物理尺寸（mm）
    /**
     * The model input side: 640 in high-quality mode, 480 in smooth mode.
     */
    private val inputSize get() = if (smoothMode) INPUT_SMOOTH else INPUT_HIGH

    // 像素焦距：fx = f_mm / sensor_short_mm * short_px；读不到传感器尺寸时按 65° 视场估算
    private fun computeFx(): Float {
        // Taking the shorter side keeps fx the same in portrait and landscape. Example: f=4.25 mm,
        // sensor short side 5.0 mm, 480 px gives 4.25/5.0*480 = 408 px; with no sensor size,
        // 480/(2*tan 32.5°) ≈ 480/1.274 ≈ 377 px.
        val shortPx = min(imageSize.width, imageSize.height).toFloat()
        return if (sensorShortMm > 0f) focalMm / sensorShortMm * shortPx
        else shortPx / (2.0 * Math.tan(Math.toRadians(65.0) / 2)).toFloat()
    }
    // ONNX 深度/分割模型（后台线程加载，失败则为 null）
    private var depthEstimator: DepthEstimator? = null
    /**
     * Written by the pool thread once loading finishes and stays null until then, so depth and
     * segmentation simply do nothing on early frames.
     */
    private var segmentEstimator: SegmentEstimator? = null
    // 深度与分割推理及其模型加载共用的后台线程池
    private val depthExecutor by lazy { Executors.newFixedThreadPool(2) }
    /**
     * compareAndSet(false, true) before submitting and set(false) after inference together keep at
     * most one depth run and one segmentation run in flight.
     */
    private val depthBusy = AtomicBoolean(false)
    private val segBusy = AtomicBoolean(false)
    /**
     * Uptime in ms of the last accepted run. It is written only when a run is actually submitted.
     */
    @Volatile private var lastDepthRun = 0L
    @Volatile private var lastSegRun = 0L
    /**
     * The newest upright frame from the analyzer; demo mode freezes it.
     */
    @Volatile private var latestFrame: Bitmap? = null
    // SegFormer 路径就绪前，先用深度模型的路面掩码生成路径
    @Volatile private var segPathReady = false
    /**
     * Loaded from prefs in onViewCreated and changed by the settings switch.
     */
    private var bevVisible = true
    /**
     * Toggled by a double tap on the BEV panel; applyBevPanelSize reads it.
     */
    internal var bevFullscreen = false
    private var bevEngine: BevEngine? = null
    private var magAnchorWanted = false // 用户设置的磁力计锚定（持久化）
    private var lensUltraWide = false // 用户选择超广角镜头（持久化）
    private var uwCap: UwCap? = null // 设备广角能力（首次绑定后探测）
    private var ultraWideId: String? = null // 独立超广角相机 id
    private var minZoomRatio = 1f // 后摄最小变焦倍率
    @Volatile private var lensHud: String? = null // 镜头信息，显示在 BEV HUD 副行
    /**
     * Tracked per fragment instance and not persisted, so the dialog can appear again after the
     * fragment is recreated.
     */
    private var noWideDialogShown = false

    // 广角能力：DEDICATED_ID 独立超广角相机；ZOOM 主摄最小变焦 < 1（API30+）；NONE 无广角
    private enum class UwCap { DEDICATED_ID, ZOOM, NONE }

    private var rotationSwap = false // 横竖布局切换（detach/attach）进行中，onDestroyView 不做完整释放
    /**
     * Records the orientation the current layout was inflated for. maybeSwapLayout compares it
     * against landscapeUI.
     */
    private var inflatedLandscape = false
    // 扫描诊断日志节流
    private var scanLastLogMs = 0L
    // AF 对焦距离平滑值（米），0 为无效
    @Volatile private var afDistanceSm = 0f
    // 显示旋转，供姿态跟踪使用
    @Volatile internal var displayRotation = 0
    /**
     * Rebuilt by updateProcessParam whenever inputSize or imageSize changes, because the resize
     * target depends on both.
     */
    private lateinit var imageProcessor: ImageProcessor

    /**
     * Reassigned on every bindCamera, so the orientation listener always updates the use cases
     * that are bound now.
     */
    internal lateinit var preview: Preview
    internal lateinit var imageAnalysis: ImageAnalysis

    /**
     * Reads the live configuration, which can differ from the orientation the current layout was
     * inflated for.
     */
    private val landscapeUI: Boolean get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Created disabled and enabled only while demoMode is on, so outside demo mode back presses
     * reach the normal back handling.
     */
    private val demoBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = exitDemoMode()
    }
    private var demoMode = false
    /**
     * Lazy because it needs a Context, which is only available once the fragment is attached.
     */
    private val orientationEventListener by lazy {
        object : OrientationEventListener(requireContext()) {
            override fun onOrientationChanged(orientation: Int) {
                // The sensor fires on small angle changes, but the code reacts only when the
                // display's own rotation differs from the stored value; without a view or display
                // it returns.
                val rotation = _binding?.previewView?.display?.rotation ?: return
                if (rotation == displayRotation) return
                // 显示旋转变化：同步用例目标旋转，并检查是否需要切换横竖布局
                displayRotation = rotation
                imageAnalysis.targetRotation = rotation
                preview.targetRotation = rotation
                maybeSwapLayout()
            }
        }
    }

    /**
     * Lazy for the same Context reason. Touch events are fed to it from the BEV panel's touch
     * listener.
     */
    private val bevGestureDetector: GestureDetector by lazy {
        GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true // 必须返回 true，否则收不到后续手势
            override fun onDoubleTap(e: MotionEvent): Boolean { bevFullscreen = !bevFullscreen; applyBevPanelSize(); return true }
        })
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is started.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            permPending = false
            // Every requested permission must be granted; only CAMERA is ever requested.
            if (grants.values.all { it }) {
                binding.permBox.isVisible = false
                binding.controlCard.isVisible = true
                binding.bevPanel.isVisible = bevVisible
                startEngine()
            } else {
                // 权限被拒：显示权限框以便重试
                binding.permBox.isVisible = true
                binding.controlCard.isVisible = false
            }
        }

    /**
     * Runs on first creation and again after every detach/attach layout swap, against the same
     * fragment fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentCameraBinding.bind(view)
        // Records the orientation this layout was inflated in, so a later mismatch can trigger a
        // re-inflate.
        inflatedLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        smoothMode = requireContext().getSharedPreferences("yolo", Context.MODE_PRIVATE)
            .getBoolean("smooth", false)
        renderResoLabel()

        if (cameraPermGranted()) {
            startEngine()
        } else if (!permAsked) {
            // 首次未授权：自动申请一次
            permAsked = true
            permPending = true
            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        } else {
            // 已申请过：显示权限框，由用户手动重试
            binding.permBox.isVisible = true
            binding.controlCard.isVisible = false
        }

        // Tied to viewLifecycleOwner, so the callback is removed with the view and added again for
        // the next view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, demoBackCallback)

        binding.btnGrant.setOnClickListener {
            permPending = true
            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        }
        binding.btnDemo.setOnClickListener {
            if (demoMode) exitDemoMode() else enterDemoMode()
        }
        // 检测框屏幕坐标更新时同步给行车箭头
        binding.overlayView.onScreenBoxesChanged = { boxes ->
            if (!demoMode && arrowVisible) binding.drivingArrowView.updateBoxes(boxes)
        }

        binding.btnArrow.setOnClickListener {
            arrowVisible = !arrowVisible
            binding.drivingArrowView.isVisible = arrowVisible
            // Clearing the boxes stops a stale arrow from reappearing when the arrow is turned
            // back on.
            if (!arrowVisible) binding.drivingArrowView.updateBoxes(emptyList())
            renderArrowBtn()
        }
        binding.btnRoad.setOnClickListener {
            roadVisible = !roadVisible
            binding.overlayView.isHudVisible = roadVisible
            renderRoadBtn()
        }
        // 点按切换分辨率；长按手动检查更新
        binding.btnReso.setOnClickListener { showResoDialog() }
        // Returning true consumes the long press, so the normal click (resolution dialog) does not
        // also fire.
        binding.btnReso.setOnLongClickListener {
            toast("检查更新中...")
            (activity as? AppCompatActivity)?.let { Updater.check(it, false) }
            true
        }

        // BEV 设置：镜头高度、显隐、磁力计锚定、镜头选择
        val bevPrefs = requireContext().getSharedPreferences("evx_bev", Context.MODE_PRIVATE)
        // Camera height above ground in metres, 1.4 m by default. It feeds BevEngine.setConfig.
        bevCamH = bevPrefs.getFloat("camH", 1.4f)
        bevVisible = bevPrefs.getBoolean("show", true)
        magAnchorWanted = bevPrefs.getBoolean("magAnchor", false)
        lensUltraWide = bevPrefs.getString("lens", "main") == "ultra"
        // The display may be null before the view is attached, so ROTATION_0 is assumed until
        // bindCamera or the listener updates it.
        displayRotation = binding.previewView.display?.rotation ?: Surface.ROTATION_0
        binding.bevGear.setOnClickListener { showBevSettings() }
        // Always returning true consumes every touch, so the panel never passes touches through to
        // views beneath it.
        binding.bevPanel.setOnTouchListener { _, e -> bevGestureDetector.onTouchEvent(e); true }
        applyBevPanelSize()
        showBevHintOnce()

        applyUiState()
        // On first creation startEngine has just run and cameraProvider is still null, so
        // bindCamera returns at once and the provider listener binds later. After a layout swap
        // the provider already exists, so binding happens here.
        if (engineStarted && !isHidden && cameraPermGranted()) bindCamera()
        // On first creation startEngine already called initBev. After a swap, the engine already
        // exists, so this only reconnects the new bevView.
        if (engineStarted) initBev()

        applyLandscape()
        showRailHintOnce()
        scheduleSwapCheck()
    }

    // 权限授予后加载模型并打开相机
    private fun startEngine() {
        if (engineStarted) return
        engineStarted = true

        val loadingDialog = MaterialAlertDialogBuilder(requireContext()).setTitle("提示").setMessage("模型加载中...").setCancelable(false).show()

        val model = FileUtil.loadMappedFile(requireContext(), currentModelFile())

        val options = Interpreter.Options()
        // Uses one interpreter thread per available core.
        options.setNumThreads(Runtime.getRuntime().availableProcessors())

        interpreter = Interpreter(model, options)
        Log.d(TAG, "YOLO running on CPU XNNPACK (${currentModelFile()})")

        // MiDaS 深度 + SegFormer 路面分割在后台加载，失败则保持 null
        depthExecutor.execute {
            runCatching {
                val bytes = assets().open("midas_v21_small_256_fp16.onnx").use { it.readBytes() }
                depthEstimator = DepthEstimator(bytes)
                Log.d(TAG, "MiDaS depth model loaded: ${bytes.size / 1024 / 1024}MB")
            }.onFailure { Log.e(TAG, "MiDaS load failed", it) }
            runCatching {
                val bytes = assets().open("segformer_b0_fp16.onnx").use { it.readBytes() }
                segmentEstimator = SegmentEstimator(bytes)
                Log.d(TAG, "SegFormer segmentation loaded: ${bytes.size / 1024 / 1024}MB")
            }.onFailure { Log.e(TAG, "SegFormer load failed", it) }
        }

        // Builds the processor from the initial imageSize. The first real frame rebuilds it if its
        // size differs.
        updateProcessParam()

        // A static label list that OverlayView reads when drawing.
        OverlayView.LABELS = FileUtil.loadLabels(requireContext(), "labels.txt")

        for (idx in 0 until interpreter.inputTensorCount) {
            val inputTensor = interpreter.getInputTensor(idx)
            Log.d(TAG,"Input Tensor: Name: ${inputTensor.name()}, Shape: ${inputTensor.shape().contentToString()}, DataType: ${inputTensor.dataType()}")
        }
        for (idx in 0 until interpreter.outputTensorCount) {
            val outputTensor = interpreter.getOutputTensor(idx)
            Log.d(TAG,"Output Tensor: Name: ${outputTensor.name()}, Shape: ${outputTensor.shape().contentToString()}, DataType: ${outputTensor.dataType()}")
        }

        loadingDialog.dismiss()

        // 读取相机特性：优先 id "1"，否则取第一个，都取不到用 "0"
        val cm = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // This camera is used only for logging and initial intrinsics. refreshLensIntrinsics
        // overwrites focalMm and sensorShortMm with the camera that actually gets bound.
        val camId = runCatching { cm.cameraIdList.firstOrNull { it == "1" } ?: cm.cameraIdList.firstOrNull() }.getOrNull() ?: "0"
        val ch = cm.getCameraCharacteristics(camId)
        val streamConfigMap = runCatching { ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) }.getOrNull()
        val sizes = streamConfigMap?.getOutputSizes(SurfaceTexture::class.java)
        Log.d(TAG, "Camera Sizes: ${sizes.contentToString()} OutputFormats: ${streamConfigMap?.outputFormats.contentToString()}")

        // On any failure the previous focalMm and sensorShortMm are kept.
        runCatching {
            val fl = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            focalMm = fl?.firstOrNull() ?: 4.25f
            val sensor = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            sensorShortMm = sensor?.let { min(it.width, it.height) } ?: 0f
            Log.d(TAG, "Focal: ${focalMm}mm sensor=$sensor fx=${computeFx()}px")
            _binding?.overlayView?.setFocalLengthPx(computeFx())
        }

        // Called before the provider arrives, so the BEV view has its data providers before any
        // frame is analyzed.
        initBev()

        // The provider resolves asynchronously and its listener runs on the main executor. If the
        // fragment is hidden then, onHiddenChanged binds later.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            if (!isHidden) bindCamera()
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * Safe to call repeatedly. It quietly returns without a provider or view, builds fresh Preview
     * and ImageAnalysis use cases, and replaces whatever was bound before.
     */
    private fun bindCamera() {
        val cameraProvider = cameraProvider ?: return
        val binder = _binding ?: return
        val rotation = binder.previewView.display?.rotation ?: Surface.ROTATION_0
        displayRotation = rotation

        // Preview and analysis share one selector, so both ask for inputSize with a 16:9
        // preference and end up with matching aspect ratios.
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(ResolutionStrategy(inputSize, 2))
            .build()

        preview = Preview.Builder().setTargetRotation(rotation).setResolutionSelector(resolutionSelector).build()
        preview.setSurfaceProvider(binder.previewView.surfaceProvider)

        val imageAnalysisBuilder = ImageAnalysis.Builder()
            .setTargetRotation(rotation)
            .setResolutionSelector(resolutionSelector)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)

        // Runs on a camera thread for every completed capture. It writes only volatile fields and
        // calls into the BEV engine and view.
        Camera2Interop.Extender(imageAnalysisBuilder).setSessionCaptureCallback(object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                // 对焦距离（屈光度）换算为米，并做 EMA 平滑
                val d = result.get(CaptureResult.LENS_FOCUS_DISTANCE) ?: return
                if (d <= 0f) return
                // LENS_FOCUS_DISTANCE is in diopters. Example: d=2.0 gives 0.5 m. With a previous
                // smoothed value of 1.0 m the new one is 0.7*1.0 + 0.3*0.5 = 0.85 m. Readings
                // outside 0.1–5 m do not change the smoothed value.
                val m = 1f / d
                if (m in 0.1f..5f) afDistanceSm = if (afDistanceSm <= 0f) m else afDistanceSm * 0.7f + m * 0.3f

                // 扫描诊断（约 1Hz）写入 scan-debug.txt
                val nowMs = uptimeMs()
                // writeText overwrites the file, so it only ever holds the latest line, written
                // about once a second.
                if (nowMs - scanLastLogMs > 1000) {
                    scanLastLogMs = nowMs
                    // -1 means there is no engine and 999 means there is no attitude reading yet,
                    // so both cases stand out in the log line.
                    val ok = bevEngine?.scanCount() ?: -1
                    val diag = "m=${"%.2f".format(m)} sm=${"%.2f".format(afDistanceSm)} " +
                        "yaw=${"%.1f".format(AttitudeTracker.latest()?.yawDeg ?: 999f)} ok=$ok"
                    runCatching { File(requireContext().filesDir, "scan-debug.txt").writeText(diag + "\n") }
                }
                val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                val lensState = result.get(CaptureResult.LENS_STATE)
                // Counts as focused only when AF reports a locked or passive-focused state and the
                // lens is not moving.
                val focused = (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                    afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) &&
                    lensState != CaptureResult.LENS_STATE_MOVING
                scanDebug = "af=${"%.2f".format(m)} sm=${"%.2f".format(afDistanceSm)} state=$afState/$lensState"
                // The wall is set only while focused with a smoothed distance of 0.2–3 m;
                // otherwise it is cleared on each capture.
                if (focused && afDistanceSm in 0.2f..3f) bevEngine?.setAfWall(afDistanceSm) else bevEngine?.setAfWall(null)
                _binding?.bevView?.requestRefresh()
            }
        })

        // With STRATEGY_KEEP_ONLY_LATEST, frames that arrive while this runs are dropped in favour
        // of the newest one.
        imageAnalysis = imageAnalysisBuilder.build().apply {
            setAnalyzer(imageAnalysisExecutor) { imageProxy ->
                val b = _binding ?: run { imageProxy.close(); return@setAnalyzer }
                // 按帧旋转角度把画面转正
                val matrix = Matrix().apply { postRotate(imageProxy.imageInfo.rotationDegrees.toFloat()) }
                // Rotating by rotationDegrees makes the bitmap upright. Example: a 640x480 buffer
                // with rotationDegrees 90 becomes a 480x640 bitmap.
                val rawFrame = Bitmap.createBitmap(imageProxy.toBitmap(), 0, 0, imageProxy.width, imageProxy.height, matrix, true)
                // Closed as soon as the pixels are copied, so the camera can deliver the next
                // frame while inference runs.
                imageProxy.close()
                latestFrame = rawFrame
                b.overlayView.setAfDistanceM(afDistanceSm)
                // 帧尺寸变化（如旋转）时更新预处理与焦距
                if (rawFrame.width != imageSize.width || rawFrame.height != imageSize.height) {
                    imageSize = Size(rawFrame.width, rawFrame.height)
                    updateProcessParam()
                    b.overlayView.setFocalLengthPx(computeFx())
                    bevEngine?.setConfig(bevCamH, computeFx())
                }

                // The same bitmap is handed to the worker threads. It is not recycled here, so
                // they can still read it after the analyzer moves on.
                maybeRunDepth(rawFrame)

                Log.d(TAG,"Input Image: Size: ${rawFrame.width} × ${rawFrame.height} Format: ${rawFrame.colorSpace}")

                var tensorImage = TensorImage.fromBitmap(rawFrame)
                tensorImage = imageProcessor.process(tensorImage)

                // The whole inference step holds inferLock, so close() in onDestroyView or
                // switchResolution waits for the current run. interpreterClosed is checked inside
                // the lock, so a frame that arrives after close returns before touching the
                // interpreter, and so does a frame prepared for the model that a switch replaced.
                synchronized(inferLock) {
                    if (interpreterClosed || interpreter.getInputTensor(0).shape()[2] != tensorImage.width) return@setAnalyzer
                    // The output buffer is sized from the current interpreter's output shape, so
                    // it follows a model switch.
                    val shape = interpreter.getOutputTensor(0).shape()
                    val output = TensorBuffer.createFixedSize(shape, DataType.FLOAT32)
                    interpreter.run(tensorImage.buffer, output.buffer)

                    // Receives the flattened output, the third dimension of the output shape and
                    // the model input width.
                    val boxes = DetectorUtils.boundingBox(output.floatArray, shape[2], inputSize.width)

                    // When no attitude is available yet, pitch and yaw fall back to 0.
                    val att = AttitudeTracker.latest()
                    bevEngine?.setAttitude(att?.gravityCam, att?.yawDeg ?: 0f)
                    bevEngine?.update(boxes, rawFrame.width, rawFrame.height, inputSize.width, att?.pitchDeg ?: 0f, System.nanoTime())
                    // The overlay is a view, so the box update is posted to the main thread.
                    mainHandler.post { _binding?.overlayView?.event(inputSize, imageSize, boxes) }
                    b.bevView.requestRefresh()
                }
            }
        }

        // 预览尚未布局时 viewPort 为 null，延迟重试（最多 10 次）
        val viewPort = binder.previewView.viewPort ?: run {
            // At most 10 retries, 100 ms apart, which is about one second in total. After that
            // nothing retries until another path calls bindCamera.
            if (bindRetry < 10) {
                bindRetry++
                binder.previewView.postDelayed({ if (_binding != null && !interpreterClosed) bindCamera() }, 100)
            }
            return
        }
        bindRetry = 0
        // The shared viewPort keeps the analysis crop aligned with what the preview shows.
        val useCaseGroup = UseCaseGroup.Builder()
            .addUseCase(preview)
            .addUseCase(imageAnalysis)
            .setViewPort(viewPort)
            .build()

        // Unbinds everything first, so only one camera and one use-case group are ever bound.
        cameraProvider.unbindAll()
        // The dedicated camera is chosen only when all three conditions hold; otherwise the
        // default back camera is used.
        val selector = if (lensUltraWide && uwCap == UwCap.DEDICATED_ID && ultraWideId != null) {
            // 独立超广角相机：按 id 过滤后置相机
            CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .addCameraFilter { infos -> infos.filter { Camera2CameraInfo.from(it).cameraId == ultraWideId } }
                .build()
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }
        // Bound to the view lifecycle, so destroying the view also unbinds the camera.
        val camera = cameraProvider.bindToLifecycle(viewLifecycleOwner, selector, useCaseGroup)
        // 首次绑定后探测设备广角能力
        if (uwCap == null) {
            uwCap = detectUltraWideCap(cameraProvider)
            Log.d(TAG, "UwCap: $uwCap minZoom=$minZoomRatio dedicatedId=$ultraWideId")
            if (uwCap == UwCap.NONE) {
                maybeShowNoWideDialog()
                if (lensUltraWide) {
                    lensUltraWide = false
                    requireContext().getSharedPreferences("evx_bev", Context.MODE_PRIVATE).edit().putString("lens", "main").apply()
                }
            } else if (lensUltraWide && uwCap == UwCap.DEDICATED_ID) {
                // 已选超广角：探测到独立相机后重新绑定到该相机
                binder.previewView.post { if (_binding != null && !interpreterClosed) bindCamera() }
            }
        }
        // 仅 ZOOM 档需要通过变焦实现广角
        if (uwCap == UwCap.ZOOM) {
            // Falls back to the probed minimum when the zoom state has not been published yet.
            if (lensUltraWide) camera.cameraControl.setZoomRatio(camera.cameraInfo.zoomState.value?.minZoomRatio ?: minZoomRatio)
            else camera.cameraControl.setZoomRatio(1f)
        }

        // Reads intrinsics from the camera that was really bound, not the one probed in
        // startEngine.
        refreshLensIntrinsics(Camera2CameraInfo.from(camera.cameraInfo).cameraId)
        orientationEventListener.enable()
    }

    // 焦距最短的后置相机视为超广角；与默认后摄相同则返回 null
    private fun findUltraWideId(provider: ProcessCameraProvider): String? = runCatching {
        val allBacks = provider.availableCameraInfos.filter {
            Camera2CameraInfo.from(it).getCameraCharacteristic(CameraCharacteristics.LENS_FACING) ==
                CameraMetadata.LENS_FACING_BACK
        }
        val defaultId = CameraSelector.DEFAULT_BACK_CAMERA.filter(allBacks).firstOrNull()
            ?.let { Camera2CameraInfo.from(it).cameraId }
        allBacks.minByOrNull { Camera2CameraInfo.from(it).getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: Float.MAX_VALUE }
            ?.let { Camera2CameraInfo.from(it).cameraId }?.takeIf { it != defaultId }
    }.getOrNull()

    private fun detectUltraWideCap(provider: ProcessCameraProvider): UwCap {
        // 先找独立超广角相机
        val dedicated = ultraWideId ?: findUltraWideId(provider).also { ultraWideId = it }
        if (dedicated != null) return UwCap.DEDICATED_ID
        val backInfo = CameraSelector.DEFAULT_BACK_CAMERA.filter(provider.availableCameraInfos).firstOrNull()
        // API30+ 读取主摄变焦范围，最小倍率 < 1 说明可变焦到广角
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && backInfo != null)
            Camera2CameraInfo.from(backInfo).getCameraCharacteristic(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
        else null
        // Sets minZoomRatio as a side effect. A lower bound that is non-positive or missing counts
        // as 1. Example: lower 0.6 gives ZOOM; 1.0 gives NONE.
        minZoomRatio = r?.lower?.takeIf { it > 0f } ?: 1f
        return if (minZoomRatio < 0.99f) UwCap.ZOOM else UwCap.NONE
    }

    // 无广角能力时提示一次
    private fun maybeShowNoWideDialog() {
        // The flag is set before the dialog is built, so repeated binds never stack dialogs.
        if (noWideDialogShown) return
        val ctx = context ?: return
        noWideDialogShown = true
        MaterialAlertDialogBuilder(ctx).setTitle("未检测到广角镜头")
            .setMessage("本机相机未向第三方应用开放广角/超广角镜头（系统相机的 0.6x 为厂商私有通道）。智驾变道辅助需要更宽的视场，建议更换对第三方开放超广角镜头的手机。当前继续使用主摄，侧后方视野受限。")
            .setPositiveButton("知道了，继续用主摄", null).show()
    }

    // 按当前绑定的相机刷新焦距、传感器尺寸与镜头 HUD
    private fun refreshLensIntrinsics(cameraId: String) {
        // Any failure is logged and the previous focal values are kept.
        runCatching {
            val ch = (requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager).getCameraCharacteristics(cameraId)
            val rawF = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: focalMm
            // ZOOM 档超广角：焦距按最小变焦倍率折算
            val wideVirtual = lensUltraWide && uwCap == UwCap.ZOOM && minZoomRatio in 0.01f..0.99f
            // Example: raw 5.0 mm with minZoomRatio 0.6 gives an effective 3.0 mm.
            focalMm = if (wideVirtual) rawF * minZoomRatio else rawF
            val sensor = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            sensorShortMm = sensor?.let { min(it.width, it.height) } ?: 0f
            val fov = if (sensor != null && focalMm > 0f)
                // Uses the sensor's long side, so the angle is the widest field of view. Example:
                // 6.4 mm and 3.0 mm give 2*atan(3.2/3.0) ≈ 94°.
                Math.toDegrees(Math.atan((max(sensor.width, sensor.height) / 2f / focalMm).toDouble()) * 2.0).toFloat()
            else 0f
            // With no usable focal length the HUD suffix is dropped entirely.
            lensHud = if (focalMm <= 0) null else buildString {
                append("镜头 ${"%.1f".format(focalMm)}mm·${fov.roundToInt()}°")
                if (wideVirtual) append("·等效${"%.1f".format(minZoomRatio)}x广角")
                // 最小对焦距离为 0 表示定焦，无法用 AF 测距
                if ((ch.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f) == 0f) append("·定焦·测距不可用")
            }
            Log.d(TAG, "Lens: id=$cameraId ${focalMm}mm fov=${fov.roundToInt()}° fx=${computeFx()}px uwZoom=$wideVirtual minZoom=$minZoomRatio")
            _binding?.overlayView?.setFocalLengthPx(computeFx())
            bevEngine?.setConfig(bevCamH, computeFx())
        }.onFailure { Log.e(TAG, "refreshLensIntrinsics failed", it) }
    }

    /**
     * Choosing the current lens does nothing. Switching to the main lens is always allowed, while
     * ultra-wide is refused with a toast until a capability is known.
     */
    private fun selectLens(ultra: Boolean) {
        if (ultra == lensUltraWide) return
        if (ultra) when (uwCap) {
            null -> { toast("镜头能力检测中，请稍后再试"); return }
            UwCap.NONE -> { toast("本机广角未向第三方开放"); return }
            UwCap.DEDICATED_ID -> if (ultraWideId == null) { toast("本机无独立超广角镜头"); return }
            UwCap.ZOOM -> {}
        }

        lensUltraWide = ultra
        requireContext().getSharedPreferences("evx_bev", Context.MODE_PRIVATE).edit().putString("lens", if (ultra) "ultra" else "main").apply()
        // Restarts smoothing, so readings from the old lens do not blend into the new one.
        afDistanceSm = 0f // 换镜头后重置对焦距离
        // Only a running, visible, permitted engine is rebound; otherwise the stored choice takes
        // effect on the next bindCamera.
        if (engineStarted && !isHidden && cameraPermGranted()) { unbindCamera(); bindCamera() }
    }

    private fun unbindCamera() {
        cameraProvider?.unbindAll()
        orientationEventListener.disable()
    }

    /**
     * Returns early without a view, since nothing is bound and none of the view calls would work.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (_binding == null) return
        // Hiding releases the camera and gives portrait back to the rest of the app. Showing does
        // the reverse and resets the slope baseline, because attitude may have drifted while
        // hidden.
        if (hidden) {
            unbindCamera()
            restorePortrait()
        } else {
            applyLandscape()
            if (engineStarted && cameraPermGranted()) bindCamera()
            scheduleSwapCheck()
            bevEngine?.resetSlopeBaseline()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden && _binding != null) {
            applyLandscape()
            scheduleSwapCheck()
        }
    }

    override fun onPause() {
        super.onPause()
        // A hidden fragment already restored portrait in onHiddenChanged, so only a visible one
        // does it here.
        if (!isHidden && !permPending) restorePortrait()
    }

    override fun onStart() {
        super.onStart()
        // Enabled only when visible and once a provider exists; onStop always disables it.
        if (!isHidden && cameraProvider != null) orientationEventListener.enable()
    }
    override fun onStop() {
        super.onStop()
        orientationEventListener.disable()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 横竖布局切换只解绑相机，保留模型与相机提供者
        if (rotationSwap) { rotationSwap = false; unbindCamera(); _binding = null; return }

        // 先停止分析线程，再在锁内关闭解释器
        interpreterClosed = true
        imageAnalysisExecutor.shutdown()
        // Waits up to 2 s on the main thread for the current frame to finish.
        runCatching { imageAnalysisExecutor.awaitTermination(2, TimeUnit.SECONDS) }
        synchronized(inferLock) { if (this::interpreter.isInitialized) runCatching { interpreter.close() } }
        // shutdownNow interrupts running depth or segmentation work before the estimators are
        // closed.
        depthExecutor.shutdownNow()
        runCatching { depthExecutor.awaitTermination(1, TimeUnit.SECONDS) }
        depthEstimator?.close()
        segmentEstimator?.close()
        // The attitude tracker is process-wide, so it is stopped explicitly here.
        AttitudeTracker.stop()
        bevEngine = null
        cameraProvider = null
        _binding = null
    }

    /**
     * Fits the frame inside the model input while keeping its aspect ratio. Example: 720x1280 into
     * 640x640 gives min(0.889, 0.5) = 0.5, so it resizes to 360 wide by 640 high.
     */
    private fun updateProcessParam() {
        val scale: Float = (inputSize.width.toFloat() / imageSize.width).coerceAtMost(inputSize.height.toFloat() / imageSize.height)

        imageProcessor = ImageProcessor.Builder()
            .add(ResizeOp(
                (imageSize.height * scale).toInt(),
                (imageSize.width * scale).toInt(),
                ResizeOp.ResizeMethod.BILINEAR
            ))
            // 把缩放后的图贴到模型输入尺寸画布的左上角
            .add(object : ImageOperator {
                // Output size is fixed at inputSize whatever the input. Example: the 360x640 image
                // becomes a 640x640 canvas.
                override fun getOutputImageWidth(inputImageHeight: Int, inputImageWidth: Int) = inputSize.width
                override fun getOutputImageHeight(inputImageHeight: Int, inputImageWidth: Int) = inputSize.height
                override fun apply(image: TensorImage): TensorImage {
                    val canvasBitmap = Bitmap.createBitmap(inputSize.width, inputSize.height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(canvasBitmap)
                    // Drawing at (0,0) leaves the unused area (280 columns in the example)
                    // zero-filled, so frame and model coordinates share the same origin and differ
                    // only by scale.
                    canvas.drawBitmap(image.bitmap, 0f, 0f, null)
                    image.load(canvasBitmap)
                    return image
                }
                override fun inverseTransform(point: PointF, inputImageHeight: Int, inputImageWidth: Int): PointF {
                    return PointF(point.x * inputImageWidth / inputSize.width, point.y * inputImageHeight / inputSize.height)
                }
            })
            .add(NormalizeOp(0f, 255f))
            .add(CastOp(DataType.FLOAT32))
            .build()
    }

    private fun cameraPermGranted(): Boolean = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    private fun assets() = requireContext().assets

    private fun applyLandscape() {
        // USER_LANDSCAPE allows either landscape direction, subject to the user's rotation lock.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    }

    private fun restorePortrait() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
    }

    // 当前方向与已加载布局不一致时，detach/attach 重新加载对应布局
    internal fun maybeSwapLayout() {
        // Skips the swap when there is no view, the fragment is detached or hidden, or a swap is
        // already in progress.
        if (_binding == null || !isAdded || isHidden || rotationSwap) return
        if (landscapeUI == inflatedLandscape) return

        // Must be set before the transaction, so that the onDestroyView it triggers takes the
        // light path and keeps the model and provider.
        rotationSwap = true
        // Detach then attach destroys and recreates only the view, re-inflating the layout for the
        // current configuration on the same fragment instance.
        parentFragmentManager.beginTransaction().detach(this).attach(this).commit()
    }

    private fun scheduleSwapCheck() {
        // The 600 ms delay gives the requested orientation change time to reach the configuration
        // before the comparison runs.
        _binding?.root?.postDelayed({ if (_binding != null) maybeSwapLayout() }, 600)
    }

    private fun showRailHintOnce() {
        val ctx = context ?: return
        val p = ctx.getSharedPreferences("yolo", Context.MODE_PRIVATE)
        // Stored in prefs, so the hint appears once per install.
        if (p.getBoolean("landHintShown", false)) return
        p.edit().putBoolean("landHintShown", true).apply()
        val t = Toast.makeText(ctx, "横屏智驾：右侧悬浮条依次为 分辨率 / 教学 / 箭头 / 路面（长按分辨率检查更新）", Toast.LENGTH_LONG)
        t.show()
        // Cancelled after 1.5 s, which shortens the long toast.
        mainHandler.postDelayed({ t.cancel() }, 1500)
    }

    /** BEV 面板尺寸：全屏或屏宽 34% 的小窗 */
    internal fun applyBevPanelSize() {
        val panel = _binding?.bevPanel ?: return
        val lp = panel.layoutParams as FrameLayout.LayoutParams
        if (bevFullscreen) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.CENTER
        } else {
            // Example: a width of 1080 px gives a 367 px square. Margins are 12 raw pixels, not
            // dp.
            val side = (resources.displayMetrics.widthPixels * 0.34f).toInt()
            lp.width = side; lp.height = side
            lp.gravity = if (landscapeUI) Gravity.BOTTOM or Gravity.START else Gravity.TOP or Gravity.END
        }
        lp.setMargins(12, 12, 12, 12)
        panel.layoutParams = lp
    }

    private fun showBevHintOnce() {
        val ctx = context ?: return
        val p = ctx.getSharedPreferences("yolo", Context.MODE_PRIVATE)
        if (p.getBoolean("bevHintShown", false)) return
        p.edit().putBoolean("bevHintShown", true).apply()
        val t = Toast.makeText(ctx, "BEV 空间图：双击面板全屏；右上齿轮 = 设置（镜头高度/重置自校准/显隐）", Toast.LENGTH_LONG)
        t.show()
        // Cancelled after 2.5 s.
        mainHandler.postDelayed({ t.cancel() }, 2500)
    }

    /**
     * Declared here but loaded from prefs in onViewCreated. The settings dialog changes it and
     * pushes it to the engine.
     */
    private var bevCamH = 1.4f
    /**
     * Written by the capture callback thread and read by the BEV view's debug provider.
     */
    @Volatile var scanDebug: String = "af idle" // AF 诊断信息，显示在 BEV 面板

    /**
     * Built in code rather than from a layout. Every control applies and saves its change
     * immediately; the close button only dismisses.
     */
    private fun showBevSettings() {
        val ctx = requireContext()
        val d = resources.displayMetrics.density; val pad = (18 * d).toInt()
        val prefs = ctx.getSharedPreferences("evx_bev", Context.MODE_PRIVATE)
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 3, pad, pad / 3) }

        val h = TextView(ctx).apply { text = "镜头高度 h（相机离地）"; setTextColor(0xFF333333.toInt()); textSize = 14f }
        val v = TextView(ctx).apply { text = "%.2f m".format(bevCamH); setTextColor(0xFF1677FF.toInt()); textSize = 15f }
        // 0.2~1.5m，步长 0.01m
        val seek = SeekBar(ctx).apply { max = 130; progress = ((bevCamH - 0.2f) / 0.01f).roundToInt().coerceIn(0, 130) }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, fromUser: Boolean) {
                // Skipping non-user changes means a preset that sets progress is not saved twice.
                if (!fromUser) return
                bevCamH = p * 0.01f + 0.2f
                v.text = "%.2f m".format(bevCamH)
                bevEngine?.setConfig(bevCamH, computeFx())
                prefs.edit().putFloat("camH", bevCamH).apply()
            }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })

        val reset = TextView(ctx).apply { text = "重置自校准（安装偏移归零）"; setTextColor(0xFF1677FF.toInt()); textSize = 14f; gravity = Gravity.CENTER; setPadding(0, pad / 2, 0, pad / 2) }
        reset.setOnClickListener {
            AttitudeTracker.resetMountOffset()
            bevEngine?.resetSlopeBaseline()
            toast("已重置：自校准偏移与坡度基线")
        }
        val show = SwitchMaterial(ctx).apply { text = "显示 BEV 空间图"; isChecked = bevVisible }
        show.setOnCheckedChangeListener { _, b ->
            bevVisible = b
            prefs.edit().putBoolean("show", b).apply()
            // The panel is shown only outside demo mode and with permission; the saved flag still
            // records the choice either way.
            if (!demoMode && cameraPermGranted()) binding.bevPanel.isVisible = b
        }

        val mag = SwitchMaterial(ctx).apply { text = "磁力计锚定（远离车身使用）"; isChecked = magAnchorWanted }
        mag.setOnCheckedChangeListener { _, b ->
            magAnchorWanted = b
            prefs.edit().putBoolean("magAnchor", b).apply()
            AttitudeTracker.setMagAnchorEnabled(requireContext(), b)
        }

        // 镜头选择：主摄 / 超广角
        val lensTitle = TextView(ctx).apply { text = "镜头"; setTextColor(0xFF333333.toInt()); textSize = 14f }
        val lensRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val mainChip = TextView(ctx); val ultraChip = TextView(ctx)
        val noWideHint = TextView(ctx).apply { text = "本机广角未向第三方开放"; setTextColor(0xFF999999.toInt()); textSize = 12f; setPadding(pad / 6, 0, 0, 0) }
        // Shared chip styling: solid blue with white text when selected, faint blue with blue text
        // otherwise.
        fun style(v: TextView, text: String, on: Boolean) {
            v.text = text; v.textSize = 14f; v.setPadding(pad / 2, pad / 6, pad / 2, pad / 6)
            v.background = GradientDrawable().apply { setColor(if (on) 0xFF1677FF.toInt() else 0x1A1677FF); cornerRadius = 20 * d }
            v.setTextColor(if (on) 0xFFFFFFFF.toInt() else 0xFF1677FF.toInt())
        }
        fun renderLensChips() {
            style(mainChip, "主摄", !lensUltraWide)
            // With NONE the ultra chip is drawn greyed and a hint appears under it.
            if (uwCap == UwCap.NONE) {
                // 不可用：置灰并显示提示
                style(ultraChip, "超广角", false)
                ultraChip.background = GradientDrawable().apply { setColor(0x0D000000); cornerRadius = 20 * d }
                ultraChip.setTextColor(0xFFAAAAAA.toInt())
                noWideHint.isVisible = true
            } else {
                style(ultraChip, "超广角", lensUltraWide)
                noWideHint.isVisible = false
            }
        }
        // Re-renders after selectLens even when it refused, so the chips always reflect the actual
        // lensUltraWide.
        mainChip.setOnClickListener { selectLens(false); renderLensChips() }
        // Taps are ignored when there is no wide capability; other refusals are reported by
        // selectLens.
        ultraChip.setOnClickListener { if (uwCap == UwCap.NONE) return@setOnClickListener; selectLens(true); renderLensChips() }
        renderLensChips()
        lensRow.addView(mainChip); lensRow.addView(ultraChip)
        (mainChip.layoutParams as LinearLayout.LayoutParams).rightMargin = pad / 3

        root.addView(h)
        // 镜头高度快捷预设
        val chips = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // Each preset writes the value, moves the slider and saves; its margin is likewise set
        // after addView.
        fun addPreset(label: String, heightM: Float) {
            val chip = TextView(ctx).apply {
                text = label; setTextColor(0xFF1677FF.toInt()); textSize = 14f
                setPadding(pad / 2, pad / 6, pad / 2, pad / 6)
                background = GradientDrawable().apply { setColor(0x1A1677FF); cornerRadius = 20 * d }
            }
            chip.setOnClickListener {
                // Setting progress from code reaches the listener with fromUser false, so the
                // value is not saved twice.
                bevCamH = heightM; v.text = "%.2f m".format(bevCamH); seek.progress = ((bevCamH - 0.2f) / 0.01f).roundToInt().coerceIn(0, 130)
                bevEngine?.setConfig(bevCamH, computeFx()); prefs.edit().putFloat("camH", bevCamH).apply()
                toast("已切换：$label")
            }
            chips.addView(chip); (chip.layoutParams as LinearLayout.LayoutParams).rightMargin = pad / 3
        }
        addPreset("手持 ~1.4m", 1.4f)
        addPreset("车载 0.5m", 0.5f)
        root.addView(chips)
        root.addView(v); root.addView(seek); root.addView(reset); root.addView(show); root.addView(mag)
        root.addView(lensTitle); root.addView(lensRow); root.addView(noWideHint)
        val scroll = ScrollView(ctx).apply { addView(root) }

        MaterialAlertDialogBuilder(ctx).setTitle("BEV 空间图设置").setView(scroll)
            .setPositiveButton("关闭", null).show()
    }

    // 横屏用透明度表示开关，竖屏用文字
    private fun renderArrowBtn() {
        // In landscape the rail buttons show state through opacity; in portrait the label text
        // changes.
        if (landscapeUI) binding.btnArrow.alpha = if (arrowVisible) 1f else 0.35f
        else binding.btnArrow.text = if (arrowVisible) "箭头：开" else "箭头：关"
    }

    private fun renderRoadBtn() {
        if (landscapeUI) binding.btnRoad.alpha = if (roadVisible) 1f else 0.35f
        else binding.btnRoad.text = if (roadVisible) "路面：开" else "路面：关"
    }

    // 按权限与教学模式同步各面板可见性
    private fun applyUiState() {
        // Called after every view creation, so a layout swap keeps the demo, arrow and road state.
        val granted = cameraPermGranted()
        binding.permBox.isVisible = !granted
        binding.controlCard.isVisible = granted && !demoMode
        binding.bevPanel.isVisible = granted && bevVisible && !demoMode
        if (demoMode) {
            binding.demoView.isVisible = true
            binding.overlayView.visibility = View.INVISIBLE
            binding.drivingArrowView.isVisible = false
            // After a layout swap the new demoView gets the latest frame again.
            latestFrame?.let { binding.demoView.setPhoto(it, true) }
        } else {
            binding.overlayView.isVisible = true
            binding.drivingArrowView.isVisible = arrowVisible
            if (!arrowVisible) binding.drivingArrowView.updateBoxes(emptyList())
        }
        binding.overlayView.isHudVisible = roadVisible
        demoBackCallback.isEnabled = demoMode
        renderArrowBtn(); renderRoadBtn(); renderResoLabel()
    }

    // 教学模式：冻结最近一帧并在 demoView 中展示
    private fun enterDemoMode() {
        // Without a captured frame, demo mode does not start.
        val frame = latestFrame ?: return
        binding.drivingArrowView.updateBoxes(emptyList())
        binding.drivingArrowView.isVisible = false
        binding.controlCard.isVisible = false; binding.bevPanel.isVisible = false
        // The copy is immutable, so the demo keeps a fixed image even as latestFrame moves on.
        binding.demoView.setPhoto(frame.copy(Bitmap.Config.ARGB_8888, false))
        binding.demoView.isVisible = true; binding.overlayView.visibility = View.INVISIBLE
        demoMode = true; demoBackCallback.isEnabled = true
    }

    private fun exitDemoMode() {
        binding.demoView.isVisible = false
        binding.overlayView.isVisible = true
        binding.drivingArrowView.isVisible = arrowVisible
        // The panel returns only if the user still wants it shown.
        binding.controlCard.isVisible = true; if (bevVisible) binding.bevPanel.isVisible = true
        demoMode = false; demoBackCallback.isEnabled = false
    }

    private fun renderResoLabel() {
        // The landscape rail button has no text label, so it is left unchanged.
        if (landscapeUI) return
        binding.btnReso.text = if (smoothMode) "分辨率：流畅" else "分辨率：高清"
    }

    private fun showResoDialog() {
        val items = arrayOf("高清 640（默认）", "流畅 480（低延迟）")
        val checked = if (smoothMode) 1 else 0
        MaterialAlertDialogBuilder(requireContext()).setTitle("模型分辨率").setSingleChoiceItems(items, checked) { d, which ->
            val wantSmooth = which == 1
            d.dismiss()
            // Choosing the current option only closes the dialog.
            if (wantSmooth != smoothMode) switchResolution(wantSmooth)
        }.setNegativeButton("取消", null).show()
    }

    private fun currentModelFile() = if (smoothMode) "yolov8n_480_fp32.tflite" else "yolov8n_fp32.tflite"

    /**
     * The order matters: persist the choice; unbind so no new frames arrive; close and replace
     * under inferLock so an in-flight run finishes first; rebuild the processor for the new input
     * size; rebind so the resolution selector uses the new inputSize.
     */
    private fun switchResolution(wantSmooth: Boolean) {
        smoothMode = wantSmooth
        requireContext().getSharedPreferences("yolo", Context.MODE_PRIVATE).edit().putBoolean("smooth", wantSmooth).apply()
        val loadingDialog = MaterialAlertDialogBuilder(requireContext()).setTitle("提示").setMessage("模型加载中...").setCancelable(false).show()
        // 在推理锁内关闭旧解释器并加载新模型
        unbindCamera()
        synchronized(inferLock) {
            if (this::interpreter.isInitialized) runCatching { interpreter.close() }
            interpreter = Interpreter(FileUtil.loadMappedFile(requireContext(), currentModelFile()), Interpreter.Options().apply { setNumThreads(Runtime.getRuntime().availableProcessors()) })
        }
        updateProcessParam()
        renderResoLabel()
        loadingDialog.dismiss()
        bindCamera() // 输入尺寸已变，重新绑定
    }

    // 每 1.5s 最多跑一次深度估计，结果更新路况、BEV 与（SegFormer 就绪前的）路面路径
    private fun maybeRunDepth(bitmap: Bitmap) {
        // Example: with a last run at 10,000 ms, a frame at 11,200 is skipped and one at 11,600
        // runs if nothing is in flight.
        val est = depthEstimator ?: return
        val nowMs = uptimeMs()
        if (nowMs - lastDepthRun < 1500 || !depthBusy.compareAndSet(false, true)) return
        lastDepthRun = nowMs
        depthExecutor.execute {
            // The busy flag is cleared straight after inference, before the views are updated, so
            // the next run only waits for the throttle.
            val map = est.estimate(bitmap)
            depthBusy.set(false)
            if (map == null) return@execute
            val b = _binding ?: return@execute
            // Reads the overlay's scale on the worker thread and uses it for both road analysis
            // and the BEV update.
            val scale = b.overlayView.depthScale
            val roadState = est.analyzeRoad(map, scale)
            bevEngine?.updateDepth(map, scale); b.bevView.requestRefresh()
            mainHandler.post { _binding?.overlayView?.setDepthMap(map); _binding?.overlayView?.setRoadStatus(roadState) }

            if (!segPathReady) {
                val drivableMask = est.roadMask(map)
                // A null path posts nothing, so the previous path stays on screen.
                RoadPath.fromMask(drivableMask, DepthEstimator.SIZE, DepthEstimator.SIZE, map, scale)?.let {
                    mainHandler.post { _binding?.overlayView?.updateRoadPath(it) }
                }
            }
        }
        // Reached only when the depth estimator is loaded and a depth run was just accepted, so
        // segmentation follows the same cadence.
        maybeRunSegment(bitmap)
    }

    // 每 1.5s 最多跑一次 SegFormer 分割，生成可行驶路面路径
    private fun maybeRunSegment(bitmap: Bitmap) {
        val seg = segmentEstimator ?: return
        val nowMs = uptimeMs()
        if (nowMs - lastSegRun < 1500 || !segBusy.compareAndSet(false, true)) return
        lastSegRun = nowMs
        depthExecutor.execute {
            val cls = seg.infer(bitmap)
            segBusy.set(false)
            if (cls == null) return@execute
            val b = _binding ?: return@execute
            // Orientation comes from the frame. The mask width and height arguments swap between
            // OW and OH to match the upright mask.
            val portrait = bitmap.width < bitmap.height
            val upright = seg.drivableUpright(cls, portrait)
            val path = if (portrait) RoadPath.fromMask(upright, SegmentEstimator.OH, SegmentEstimator.OW, b.overlayView.depthMap, b.overlayView.depthScale)
            else RoadPath.fromMask(upright, SegmentEstimator.OW, SegmentEstimator.OH, b.overlayView.depthMap, b.overlayView.depthScale)
            // Set after the first successful inference. From then on, depth runs stop producing
            // road paths.
            segPathReady = true
            mainHandler.post { _binding?.overlayView?.updateRoadPath(path) }
        }
    }

    /**
     * Uptime does not jump when the wall clock changes, so the 1.5 s throttles stay reliable.
     */
    private fun uptimeMs() = SystemClock.uptimeMillis()

    // 创建 BEV 引擎与姿态跟踪，并连接 BEV 视图的数据源
    private fun initBev() {
        // The engine and attitude tracking are created once per fragment instance. Later calls
        // only connect the current bevView to them.
        var engine = bevEngine
        if (engine == null) {
            engine = BevEngine().also {
                it.labelResolver = CnLabelLookup
                it.onGroundObservation = GroundObservationSink
                it.setConfig(bevCamH, computeFx())
                bevEngine = it
                // The rotation is passed as a lambda, so the tracker always sees the latest
                // displayRotation.
                AttitudeTracker.start(requireContext()) { displayRotation }
                if (magAnchorWanted) AttitudeTracker.setMagAnchorEnabled(requireContext(), true)
                Log.d(TAG, "BEV engine started (h=${bevCamH}m)")
            }
        }
        _binding?.bevView?.setFrameProvider(engine::snapshot)
        _binding?.bevView?.setDebugProvider { scanDebug }
        // Turns off the overlay's HUD text; latency and focus are shown on the BEV view's aux line
        // instead.
        OverlayView.setHudTextEnabled(false)
        _binding?.bevView?.setAuxHudProvider {
            val ov = _binding?.overlayView
            val af = ov?.afDistanceM ?: 0f
            // Example: latency 42 and focus 1.25 give "延迟 42ms · 对焦 1.3m", followed by the lens
            // text when one is set.
            val base = if (af > 0) "延迟 ${OverlayView.lastLatencyMs}ms · 对焦 ${"%.1f".format(af)}m" else "延迟 ${OverlayView.lastLatencyMs}ms"
            lensHud?.let { "$base · $it" } ?: base
        }
    }
}
