/*
 * Drives the vehicle control screen. It collects connection state, parsed device packets and exam
 * state from EvxBleManager, folds each into private fields, and then redraws the whole screen
 * through renderAll. With phone control on, touches on the on-screen joystick fill
 * joyUp/joyDown/joyLeft/joyRight, and the commander reads them through joyFrame. Otherwise the
 * device's raw YL/SC readings are decoded against the stored joystick calibration into direction
 * percentages. Dialogs send pressure, ramp, brake, gyro and joystick calibration settings through
 * the commander, and some are also kept in the "evx_ctrl" preferences. Disconnection, a lost exam
 * pass, hiding the fragment or destroying its view all end phone control through
 * safetyPhoneControlOff.
 */
package com.dalmelin.yolo.ui.fragment

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dalmelin.yolo.R
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.ble.EvxCommander
import com.dalmelin.yolo.ble.EvxPacket
import com.dalmelin.yolo.databinding.EvxDialogCalibBinding
import com.dalmelin.yolo.databinding.EvxDialogPressureBinding
import com.dalmelin.yolo.databinding.EvxDialogRampBinding
import com.dalmelin.yolo.databinding.FragmentControlBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class ControlFragment : Fragment() {

    /**
     * View binding, set in onCreateView and cleared at the end of onDestroyView.
     */
    private var _b: FragmentControlBinding? = null
    /**
     * Non-null accessor for the binding; it throws if used outside the view lifecycle, so
     * view-touching code must run before _b is cleared.
     */
    private val b get() = _b!!

    internal val ble = EvxBleManager
    /**
     * Command sender shared with the BLE manager; every outgoing frame, setting and raw command in
     * this class goes through it.
     */
    private val cmd = ble.commander
    /**
     * Last connection flag from the state flow; gates sending JoyC frames and several dialog
     * actions.
     */
    private var connected = false
    private var examPassed = false   // 手机控制仅新手考试通过后可用
    private var phoneControl = false
    private var throttleMode = false   // false=遥控模式 true=油门模式
    private var driveMode = "前驱"
    private var controlMode = "遥控模式"
    private var joystickDirection = "停止"
    private var btDirection = "停止"
    private var isTouching = false
    private var ctrlValue = 1           // 车况 Ctrl: 1 遥控 2 油门 3 驻车 4 助力 5 自动跟随 6 召唤
    private var speedValue = 0.0        // 速度值 0~9，随 JoyC 发送

    /** 车况码 → 控制模式标签 */
    internal companion object {
        /**
         * Maps the Ctrl code from J packets to a label; applyJ falls back to "遥控模式" for any code
         * not listed here.
         */
        val CTRL_MODE_MAP = mapOf(
            1 to "遥控模式",
            2 to "油门模式",
            3 to "驻车模式",
            4 to "助力模式",
            5 to "自动跟随",
            6 to "召唤模式",
        )
        /** 压力/提速弹窗滑杆监听（*SeekListener*）所用的描述刷新。 */
        fun syncPressureDescs(db: EvxDialogPressureBinding, f: ControlFragment) = f.syncPressureDescs(db)
        /**
         * Both companion helpers only forward to the instance's private methods of the same name,
         * so code outside the class can refresh an open dialog's labels.
         */
        fun syncRampDescs(db: EvxDialogRampBinding, f: ControlFragment) = f.syncRampDescs(db)
    }

    /**
     * Phone joystick percentages from the on-screen joystick listener; they feed joyFrame,
     * sendImmediateJoyC and the bars while phone control is on.
     */
    private var joyUp = 0; private var joyDown = 0; private var joyLeft = 0; private var joyRight = 0

    // 校准状态
    private var cCenterYl = 0; private var cCenterSc = 0
    /**
     * Min/max seen per axis; during calibration step 2 applyJ widens them with every in-range
     * reading.
     */
    private var cMinYl = 0; private var cMinSc = 0
    private var cMaxYl = 0; private var cMaxSc = 0
    private var directionThreshold = 50  // 方向判定阈值（校准时自动计算：平均动态范围的10%，限制在15~80）
    /**
     * Latest raw YL/SC from the device and their decoded percentages; 0 also stands for "no
     * reading yet" in startCalibration.
     */
    private var btYl = 0; private var btSc = 0
    private var btUp = 0; private var btDown = 0; private var btLeft = 0; private var btRight = 0
    // 蓝牙解析的设备状态
    private var pa7 = 1
    /**
     * Null until a packet supplies the value, which renderPressure shows as "—".
     */
    private var frontPct: Int? = null
    private var rearPct: Int? = null
    // 电机速度 km/h
    private var m1Speed: Double? = null
    private var m2Speed: Double? = null
    private var pressureState: Int? = null    // null / 0空闲 1前进 2后退
    /**
     * Voltage text kept pre-formatted so the screen and the pressure dialog show the same string.
     */
    private var frontVoltage = "--"
    private var rearVoltage = "--"
    private var pressureReverse = false   // 压力反向
    /**
     * Non-null only while the pressure dialog is open, so renderAll can refresh its voltage line
     * with each packet.
     */
    private var pressureDialogBinding: EvxDialogPressureBinding? = null    // 打开中的压力设置弹窗，用于同步电压显示

    // 压力调节值
    private var frontCalib = 50
    private var rearCalib = 60

    // 摇杆校准状态
    private var calibStep = 0   // 0=空闲 1=设置中点(10s) 2=设置范围(15s) 3=校准完成
    private var calibCountdown = 0
    private var calibJob: Job? = null
    private var calibDialog: AlertDialog? = null
    private var calibBinding: EvxDialogCalibBinding? = null
    private var demoAnim: ValueAnimator? = null

    // 陀螺仪校准反馈
    internal var mbMagcal = 0     // 0=未校准 1=已校准
    internal var mbMagfail = 0
    internal var mbMagEvt: Int? = null
    internal var mbMagRes = 0
    private var magcalPrompted = false  // 是否已弹过"未校准建议"
    private var magcalJob: Job? = null  // 等待校准结果的协程

    /**
     * Read on first use, which is loadPrefs in onViewCreated; requireContext means the fragment
     * must be attached by then.
     */
    private val prefs by lazy { requireContext().getSharedPreferences("evx_ctrl", Context.MODE_PRIVATE) }

    /** 电机码 → km/h */
    private fun motorKmh(rpm: Int): Double {
        // Linear scaling from the motor code; for example a code of 100 gives 100 × 600 ×
        // 3.1415926 × 200 × 3600 / 3.776E10 ≈ 3.59.
        return rpm * 600 * 3.1415926 * 200.0 * 3600.0 / 3.776E10
    }

    private fun fmt1(v: Double): String {
        // One decimal, with a trailing ".0" dropped: 7.0 becomes "7" and 3.5 stays "3.5".
        val s = "%.1f".format(v)
        return if (s.endsWith(".0")) s.dropLast(2) else s
    }

    /**
     * Rounds to one decimal through an integer: 3.46 × 10 = 34.6, rounded to 35, giving 3.5.
     */
    private fun round1(v: Double): Double = (v * 10).roundToInt() / 10.0

    // ==================== 调速曲线 ====================

    private var rampBhi1 = 7.0   // 遥控提速用时（秒），弹窗 0~12 映射 1~7 秒
    private var rampBhi2 = 4.0   // 油门提速用时（秒）

    // ==================== 状态观察 ====================

    internal fun onState(s: EvxBleManager.EvxBleState) {
        connected = s.connected
        if (!connected && phoneControl) {
            safetyPhoneControlOff()
        }
        renderAll()
    }

    /** 安全退出手机控制：停发控制、速度归零、复位摇杆 */
    private fun safetyPhoneControlOff() {
        // Tells the commander to stop before the local flags reset, so no further frames rely on
        // stale joystick values.
        cmd.setPhoneControl(false)
        phoneControl = false
        joystickDirection = "停止"
        speedValue = 0.0
        // resetJoy and renderAll touch the binding, so this method may only run while the view
        // exists.
        resetJoy()
        renderAll()
    }

    /**
     * Returns early when the pass state has not changed, so repeated emissions cause no redraw.
     */
    internal fun onExamState(s: EvxBleManager.ExamState) {
        val passed = s == EvxBleManager.ExamState.PASS
        if (passed == examPassed) return
        examPassed = passed
        if (!passed && phoneControl) {
            safetyPhoneControlOff()   // 考试失效立即退出手机控制
        }
        // Clearing the cached button state forces renderButtons to redraw, since the lock flag
        // changed.
        lastBtnState = null
        renderAll()
    }

    /**
     * Only J, PressConfig and JoyConfig packets update state; any other packet returns before
     * renderAll.
     */
    internal fun onPacket(p: EvxPacket) {
        when (p) {
            is EvxPacket.J -> applyJ(p)
            is EvxPacket.PressConfig -> applyPressCfg(p)
            is EvxPacket.JoyConfig -> applyJoyConfig(p)
            else -> return
        }
        renderAll()
    }

    /**
     * Order matters here: the km value is checked against the ctrlValue from earlier packets,
     * because ctrl is applied only on the line after it.
     */
    private fun applyJ(j: EvxPacket.J) {
        // 0. 陀螺仪校准状态
        j.magcal?.let { mbMagcal = it }
        j.magfail?.let { mbMagfail = it }
        j.evtCount?.let { mbMagEvt = it }
        j.resultCode?.let { mbMagRes = it }
        // Because mbMagcal starts at 0, the first J packet shows the suggestion unless it carries
        // magcal=1; the prompt then stays suppressed until a value of 1 resets the flag.
        if (mbMagcal == 0 && !magcalPrompted) {
            magcalPrompted = true
            showMagcalSuggest()
        } else if (mbMagcal == 1) {
            magcalPrompted = false   // 已校准，重置提示标记
        }
        // 1. 摇杆（手机控制时丢弃蓝牙摇杆）
        val yl = j.yl; val sc = j.sc
        // Readings are dropped while the phone drives the joystick, when either axis is missing,
        // or when either falls outside 0..3300, so btYl/btSc keep their last good values.
        if (phoneControl || yl == null || sc == null || yl !in 0..3300 || sc !in 0..3300) {
            // 手机控制时或越界（0~3300 之外）丢弃
        } else {
            btYl = yl; btSc = sc
            // In step 2 every accepted reading widens the recorded range and refreshes the live
            // figures in the calibration dialog.
            if (calibStep == 2) {
                cMinYl = minOf(cMinYl, yl); cMinSc = minOf(cMinSc, sc)
                cMaxYl = maxOf(cMaxYl, yl); cMaxSc = maxOf(cMaxSc, sc)
                renderCalibLive()
            }
            applyCalibration(yl, sc)
        }
        // 2. 压力区
        j.pa7?.let { pa7 = it }
        j.pstate?.let { pressureState = it }
        // Divided by 1000 with two decimals, so 3276 is shown as "3.28".
        j.fr?.let { frontVoltage = "%.2f".format(it / 1000.0) }
        j.rr?.let { rearVoltage = "%.2f".format(it / 1000.0) }
        // When pa7 is 0 both percentages read 0 regardless of pa3/pa0 in the same packet.
        if (pa7 == 0) { frontPct = 0; rearPct = 0 }
        else {
            j.pa3?.let { frontPct = it }
            j.pa0?.let { rearPct = it }
        }
        // 3. 速度与车况；手机控制时不覆盖油门/驱动模式
        j.motosl?.let { m1Speed = motorKmh(it) }
        j.motosr?.let { m2Speed = motorKmh(it) }
        // km / 10 is rounded to one decimal, so 37 becomes 3.7; it only overwrites speedValue in
        // Ctrl 1 or 6 or in throttle mode.
        j.km?.let { if (ctrlValue == 1 || ctrlValue == 6 || throttleMode) speedValue = round1(it / 10.0) }
        // With phone control on, the device's Ctrl and zf no longer override the modes the user
        // picked on the phone.
        j.ctrl?.let { ctrlValue = it; controlMode = CTRL_MODE_MAP[it] ?: "遥控模式"; if (!phoneControl) throttleMode = (it == 2) }
        j.zf?.let { if (!phoneControl) driveMode = if (it == 1) "前驱" else "后驱" }
    }

    /**
     * Each field is updated only when the packet carries it; absent values keep the previous
     * setting.
     */
    private fun applyPressCfg(p: EvxPacket.PressConfig) {
        p.frontPressure?.let { frontCalib = it }
        p.rearPressure?.let { rearCalib = it }
        p.pressureReverse?.let { pressureReverse = it }
    }

    private fun applyJoyConfig(p: EvxPacket.JoyConfig) {
        // 校准进行中不接收设备回读
        if (!p.valid || calibStep != 0) return
        val scMax = p.scmax ?: return; val ylMax = p.ylmax ?: return
        val scMin = p.scmin ?: return; val ylMin = p.ylmin ?: return
        val scC = p.sccenter ?: return; val ylC = p.ylcenter ?: return
        // 任一值越界（100~4000 之外）则丢弃
        if (listOf(scMax, ylMax, scMin, ylMin, scC, ylC).any { it < 100 || it > 4000 }) return
        // A max that is not above its min rejects the whole set.
        if (scMax <= scMin || ylMax <= ylMin) return
        // Fields are written before validateCalibration because it reads them. If the set is
        // rejected nothing is persisted, and the stored calibration is loaded back.
        cMaxSc = scMax; cMaxYl = ylMax; cMinSc = scMin; cMinYl = ylMin
        cCenterSc = scC; cCenterYl = ylC
        // An optional threshold is taken only in 15..500; outside that range the current value
        // stays.
        p.extras["dirthresh"]?.let { if (it in 15..500) directionThreshold = it }
        // loadPrefs also reloads the ramp times from preferences, not only the calibration fields.
        if (!validateCalibration()) { loadPrefs(); return }
        saveCalibPrefs()
        // Re-decodes the last device reading at once, so the bars reflect the new calibration
        // without waiting for the next packet.
        if (btYl > 0 && btSc > 0) applyCalibration(btYl, btSc)
    }

    /** 软件校准方向归零：用校准数据把蓝牙 YL/SC 解码成方向+百分比 */
    private fun applyCalibration(yl: Int, sc: Int) {
        // 校准数据无效时用默认值
        val valid = validateCalibration()
        val cYl: Int; val cSc: Int; val minYl: Int; val minSc: Int; val maxYl: Int; val maxSc: Int
        if (valid) { cYl = cCenterYl; cSc = cCenterSc; minYl = cMinYl; minSc = cMinSc; maxYl = cMaxYl; maxSc = cMaxSc }
        else { cYl = 1650; cSc = 1650; minYl = 0; minSc = 0; maxYl = 3300; maxSc = 3300 }
        // A reading must pass center ± thr before it counts as a direction, giving a dead zone of
        // 2 × thr around the center.
        val thr = directionThreshold  // 自适应阈值
        var dir = "停止"; var u = 0; var d = 0; var l = 0; var r = 0
        // Each side is scaled against its own half-range and capped at 100. With the defaults
        // (center 1650, thr 50), yl = 1000 gives l = 650 / 1650 × 100 ≈ 39 and dir "左".
        if (yl < cYl - thr) { l = minOf(100, ((cYl - yl).toDouble() / maxOf(1, cYl - minYl) * 100).roundToInt()); dir = "左" }
        else if (yl > cYl + thr) { r = minOf(100, ((yl - cYl).toDouble() / maxOf(1, maxYl - cYl) * 100).roundToInt()); dir = "右" }
        // SC adds to the YL direction: continuing that example, sc = 3000 gives d = 1350 / 1650 ×
        // 100 ≈ 82 and dir "左下"; maxOf(1, …) keeps the divisor positive.
        if (sc < cSc - thr) { u = minOf(100, ((cSc - sc).toDouble() / maxOf(1, cSc - minSc) * 100).roundToInt()); dir = if (dir == "停止") "上" else "${dir}上" }
        else if (sc > cSc + thr) { d = minOf(100, ((sc - cSc).toDouble() / maxOf(1, maxSc - cSc) * 100).roundToInt()); dir = if (dir == "停止") "下" else "${dir}下" }
        // Only one of up/down and one of left/right can be non-zero after a decode.
        btUp = u; btDown = d; btLeft = l; btRight = r; btDirection = dir
    }
    /** 校准数据合法性：动态范围 YL/SC 在 100~3000 之间，中心在范围内 */
    private fun validateCalibration(): Boolean {
        // Requires each axis range to lie in 100..3000 and each center to lie inside its range;
        // the all-zero values loadPrefs yields with no saved data fail this check.
        val ylRange = cMaxYl - cMinYl; val scRange = cMaxSc - cMinSc
        return ylRange >= 100 && scRange >= 100
            && ylRange <= 3000 && scRange <= 3000
            && cCenterYl in cMinYl..cMaxYl && cCenterSc in cMinSc..cMaxSc
    }

    // ==================== 按钮 ====================

    private fun wireButtons() {
        // The main button refuses to act until the exam is passed, and otherwise toggles phone
        // control on and off.
        b.btnMain.setOnClickListener {
            if (!examPassed) { feedback("完成新手考试后解锁"); return@setOnClickListener }
            val newState = !phoneControl
            if (newState) {
                // joyFrame is passed as a lambda, so each call reads the joystick and mode fields
                // as they are at that moment, not a copy taken here.
                cmd.setPhoneControl(true) { joyFrame() }; phoneControl = true; feedback("手机控制已开启")
            } else {
                // Turning off also clears the joystick fields and touch flag, so a later enable
                // starts from a centered stick.
                cmd.setPhoneControl(false); phoneControl = false; joystickDirection = "停止"; resetJoy(); feedback("手机控制已关闭")
            }
            renderAll()
        }

        b.btnThrottle.setOnClickListener {
            // 切换后立即发送 JoyC
            throttleMode = !throttleMode
            feedback(if (throttleMode) "已切换到油门模式" else "已切换到遥控模式")
            sendImmediateJoyC()
            renderAll()
        }

        b.btnDrive.setOnClickListener {
            // 切换后立即发送 JoyC
            driveMode = if (driveMode == "前驱") "后驱" else "前驱"
            feedback("已切换到${driveMode}模式")
            sendImmediateJoyC()
            renderAll()
        }

        // The remaining buttons only open their dialogs or flows; connection checks happen inside
        // each handler.
        b.btnPressure.setOnClickListener { openPressureSettings() }
        b.btnCalib.setOnClickListener { calibrateJoystick() }
        b.btnMagcal.setOnClickListener { onMagCalTap() }
        b.btnBrake.setOnClickListener { onBrakeSettingTap() }
        b.btnRamp.setOnClickListener { openRampSettings() }

    }

    // 当前 JoyC 控制帧
    internal fun joyFrame(): EvxCommander.JoyFrame = EvxCommander.JoyFrame(
        joyUp, joyDown, joyLeft, joyRight,
        if (throttleMode) 2 else 1,
        if (driveMode == "前驱") 1 else 0,
        speedValue,
    )

    /**
     * Sends the same values as joyFrame, in the same order: four percentages, mode 2 for throttle
     * or 1 otherwise, drive 1 for front or 0 for rear, then speed.
     */
    private fun sendImmediateJoyC() {
        if (phoneControl && connected) cmd.sendJoyC(
            joyUp, joyDown, joyLeft, joyRight,
            if (throttleMode) 2 else 1,
            if (driveMode == "前驱") 1 else 0,
            speedValue,
        )
    }

    /**
     * Also pushes the current phone-control flag to the joystick view, so callers must have
     * updated phoneControl first.
     */
    private fun resetJoy() {
        joyUp = 0; joyDown = 0; joyLeft = 0; joyRight = 0
        isTouching = false
        // Needs the binding, which is why safetyPhoneControlOff must not run after _b is cleared.
        b.joystick.setPhoneControlOn(phoneControl)
    }

    /**
     * Called on every joystick change; it updates only the status and bars, not the buttons, to
     * keep touch handling light.
     */
    private fun wireJoystick() {
        b.joystick.listener = { touching, up, down, left, right, direction ->
            isTouching = touching
            joyUp = up; joyDown = down; joyLeft = left; joyRight = right
            joystickDirection = direction
            if (!throttleMode && direction == "前进" && (ctrlValue == 1 || ctrlValue == 6)) {
                val inc = maxOf(0.1, up / 50.0 * 0.1)
                speedValue = round1(minOf(9.0, speedValue + inc))
            }
            if (!touching) {
                // On release a zero frame with speed 0.0 is sent at once, though the stored
                // speedValue stays as it was.
                if (phoneControl && connected) {
                    cmd.sendJoyC(0, 0, 0, 0, if (throttleMode) 2 else 1,
                        if (driveMode == "前驱") 1 else 0, 0.0)
                }
            }
            renderStatus()
            renderBars()
        }
    }

    // ==================== 压力设置弹窗 ====================
    private fun openPressureSettings() {
        // Each opening inflates a new binding; the seek bars start from the last confirmed values,
        // not from unsaved edits.
        val db = EvxDialogPressureBinding.inflate(layoutInflater)
        val dlg = dialogOf(db.root)
        db.frontSeek.progress = frontCalib
        db.rearSeek.progress = rearCalib
        db.reverseSwitch.isChecked = pressureReverse
        db.reverseSwitch.thumbTintList = ColorStateList.valueOf(Color.WHITE)
        db.reverseSwitch.trackTintList = android.content.res.ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Color.parseColor("#1677FF"), Color.parseColor("#CCCCCC")),
        )
        db.frontSeek.setOnSeekBarChangeListener(object : SimpleSeek() {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) { syncPressureDescs(db) }
        })
        db.rearSeek.setOnSeekBarChangeListener(object : SimpleSeek() {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) { syncPressureDescs(db) }
        })
        // Fills the labels once before any slider moves, since the listeners fire only on change.
        syncPressureDescs(db)
        // Stored so that renderAll can update this dialog's voltage line while it is open.
        pressureDialogBinding = db
        db.btnCancel.setOnClickListener { dlg.dismiss() }
        db.btnSave.setOnClickListener {
            val fp = db.frontSeek.progress; val rp = db.rearSeek.progress
            // Nothing is sent or stored when a value lies outside 0..100.
            if (fp !in 0..100 || rp !in 0..100) { errorDialog("错误", "压力调节值必须在0-100之间"); return@setOnClickListener }
            // Local fields change only after the commander reports a successful send, so a failed
            // save leaves the old values shown next time.
            if (!cmd.sendPressSettings(fp, rp, db.reverseSwitch.isChecked)) { errorDialog("错误", "保存失败：未连接设备或设备不支持发送数据"); return@setOnClickListener }
            frontCalib = fp; rearCalib = rp; pressureReverse = db.reverseSwitch.isChecked
            dlg.dismiss(); feedback("压力传感器设置已保存")
        }
        // Clearing the reference on every dismissal stops renderAll from writing into a closed
        // dialog.
        dlg.setOnDismissListener { pressureDialogBinding = null }  // 关闭解绑自身引用
        dlg.show()
    }

    private fun syncPressureDescs(db: EvxDialogPressureBinding) {
        db.frontDesc.text = "当前值: ${db.frontSeek.progress}%"
        db.rearDesc.text = "当前值: ${db.rearSeek.progress}%"
        db.voltageLive.text = "前 ${frontVoltage}V ｜ 后 ${rearVoltage}V"
    }

    // ==================== 调速曲线弹窗 ====================
    private fun openRampSettings() {
        val db = EvxDialogRampBinding.inflate(layoutInflater)
        val dlg = dialogOf(db.root)
        // Inverse of bhi1Seconds: 7.0 s gives (7 − 1) × 2 = 12 and 4.0 s gives 6, clamped to
        // 0..12.
        db.bhi1Seek.progress = ((rampBhi1 - 1.0) * 2).roundToInt().coerceIn(0, 12)
        db.bhi2Seek.progress = ((rampBhi2 - 1.0) * 2).roundToInt().coerceIn(0, 12)
        db.bhi1Seek.setOnSeekBarChangeListener(object : SimpleSeek() {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) { syncRampDescs(db) }
        })
        db.bhi2Seek.setOnSeekBarChangeListener(object : SimpleSeek() {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) { syncRampDescs(db) }
        })
        syncRampDescs(db)
        db.btnCancel.setOnClickListener { dlg.dismiss() }
        db.btnSave.setOnClickListener {
            // Unlike the pressure dialog, the ramp save checks the connection first and refuses
            // when offline.
            if (!connected) { feedback("请先连接设备"); return@setOnClickListener }
            val v1 = bhi1Seconds(db)
            val v2 = bhi2Seconds(db)
            if (v1 < 1 || v1 > 7 || v2 < 1 || v2 > 7) { feedback("提速时间须在1~7秒之间"); return@setOnClickListener }
            // Memory and preferences are updated only after a successful send; loadPrefs restores
            // them on the next view creation.
            if (!cmd.sendRamp(v1, v2)) { feedback("提速设置发送失败"); return@setOnClickListener }
            rampBhi1 = v1; rampBhi2 = v2
            prefs.edit().putFloat("rampBhi1", v1.toFloat()).putFloat("rampBhi2", v2.toFloat()).apply()
            dlg.dismiss(); feedback("提速已保存: 遥控${fmt1(v1)}s / 油门${fmt1(v2)}s")
        }
        dlg.show()
    }

    /** 提速用时（1~7秒）= 进度值/2 + 1 */
    private fun bhi1Seconds(db: EvxDialogRampBinding): Double = db.bhi1Seek.progress / 2.0 + 1
    private fun bhi2Seconds(db: EvxDialogRampBinding): Double = db.bhi2Seek.progress / 2.0 + 1

    private fun syncRampDescs(db: EvxDialogRampBinding) {
        db.bhi1Desc.text = "速度 0→80 提升用时: ${fmt1(bhi1Seconds(db))} 秒"
        db.bhi2Desc.text = "油门 0→MAXA 提升用时: ${fmt1(bhi2Seconds(db))} 秒"
    }

    // ==================== 刹车设置 ====================

    private fun onBrakeSettingTap() {
        // The choice index (0 or 1) goes straight into the raw command and is saved as brakeMode
        // only if the send succeeds.
        if (!connected) { feedback("请先连接设备"); return }
        MaterialAlertDialogBuilder(requireContext()).setTitle("刹车设置")
            .setItems(arrayOf("动能回收", "电流制动")) { _, which ->
                if (cmd.sendRaw("\$BK,$which,#")) { prefs.edit().putInt("brakeMode", which).apply(); feedback(if (which == 0) "已切换: 动能回收" else "已切换: 电流制动") }
                else feedback("发送失败")
            }
            .setNegativeButton("取消", null).show()
    }

    // ==================== 陀螺仪校准 ====================

    /** 检测到未校准时弹出建议 */
    private fun showMagcalSuggest() {
        // Shown from applyJ at most once per uncalibrated period; choosing to calibrate goes
        // through the same confirmation as the button.
        MaterialAlertDialogBuilder(requireContext()).setTitle("偏航校准建议")
            .setMessage("检测到车辆罗盘未校准，航向保持精度会下降。是否现在进行陀螺仪校准？需手动推车原地旋转一整圈（电机不转），请确保周围有空间。")
            .setPositiveButton("去校准") { _, _ -> onMagCalTap() }
            .setNegativeButton("稍后", null).show()
    }

    private fun onMagCalTap() {
        MaterialAlertDialogBuilder(requireContext()).setTitle("陀螺仪校准")
            .setMessage("点击开始后立即用手推车原地转圈：以车尾中心为轴，车头方向扫过360°算一圈（不是前后直推）。固定一个方向匀速推，一圈15~30秒为宜（慢点也行，只是更久），转出合格圈会立即提示校准完成，通常1~2圈出结果，看到提示后再停手。电机不会转动。")
            .setPositiveButton("开始校准") { _, _ -> startMagcal() }
            .setNegativeButton("取消", null).show()
    }

    private fun startMagcal() {
        // No dialog or watcher starts when the raw command fails to send.
        if (!cmd.sendRaw("MAGCAL2#")) { feedback("校准命令发送失败"); return }
        // Event count, calibrated flag and fail count are captured before the watcher starts, as
        // baselines passed to watchMagcal along with the start time.
        val evtBase = mbMagEvt; val magcalStart = mbMagcal; val magfailStart = mbMagfail
        val startedAt = System.nanoTime()
        val loading = MaterialAlertDialogBuilder(requireContext())
            .setTitle("校准中").setMessage("手动360°旋转车辆").setCancelable(false).create()
        loading.setView(ProgressBar(requireContext()).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); val p = (20 * resources.displayMetrics.density).toInt(); setPadding(p, p, p, p) })
        loading.show()
        // Any earlier watcher is cancelled so only one wait runs at a time; onDestroyView cancels
        // it too.
        magcalJob?.cancel()
        // 等待设备上报校准结果（事件结局码、校准/失败标志变化），超时则提示检查连接
        magcalJob = lifecycleScope.launch { watchMagcal(magcalStart, this@ControlFragment, loading, evtBase, magfailStart, startedAt) }
    }

    /**
     * With retry, the confirm button restarts the calibration flow and a "稍后" button is added;
     * without it, confirm only closes.
     */
    internal fun magcalResultDialog(title: String, content: String, confirm: String, retry: Boolean) {
        val builder = MaterialAlertDialogBuilder(requireContext()).setTitle(title).setMessage(content)
            .setPositiveButton(confirm) { _, _ -> if (retry) onMagCalTap() }
        if (retry) builder.setNegativeButton("稍后", null)
        builder.show()
    }

    // ==================== 摇杆校准 ====================

    private fun calibrateJoystick() {
        // Calibration needs the device's YL/SC stream, and it is refused while the phone drives
        // the joystick, since applyJ drops device readings then.
        if (!connected) { feedback("请先连接蓝牙设备"); return }
        if (phoneControl) { feedback("请先关闭手机控制再校准摇杆"); return }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("开始校准")
            .setMessage("校准将完成以下操作：\n1. 记录摇杆中心位置\n2. 记录摇杆最大活动范围\n3. 自动计算方向判断阈值\n请确保有足够空间移动摇杆")
            .setPositiveButton("确定") { _, _ ->
                cmd.sendJoyReply("REQUEST_CALIBRATION_DATA")
                feedback("已请求校准数据，请等待设备响应...")
                // Runs on the fragment's lifecycleScope, not the view's; during the one-second
                // wait calibStep is still 0, so a JoyConfig readback can still be applied.
                lifecycleScope.launch {
                    delay(1000)   // 等待设备回传校准数据
                    startCalibration()
                }
            }
            .setNegativeButton("取消", null).show()
    }

    internal fun startCalibration() {
        // Seeds the center from the last device reading, or 1650 if none has arrived, and
        // collapses min and max onto it so step 2 can only widen them.
        cCenterYl = if (btYl > 0) btYl else 1650; cCenterSc = if (btSc > 0) btSc else 1650
        cMinYl = cCenterYl; cMinSc = cCenterSc; cMaxYl = cCenterYl; cMaxSc = cCenterSc
        calibStep = 1; calibCountdown = 10
        showCalibDialog()
        runCalibCountdown()
    }

    /** 校准步骤倒计时，每秒一次 */
    private fun runCalibCountdown() {
        // Any earlier countdown is cancelled, so two loops never decrement the same counter.
        calibJob?.cancel()
        calibJob = lifecycleScope.launch {
            while (isActive) {
                delay(1000)
                // Dismissing the dialog nulls calibBinding through stopCalibration, which ends
                // this loop on its next tick.
                val cb = calibBinding ?: break   // 弹窗已关 → 停
                // The counter drops by one per second until it reaches 1; the next tick switches
                // step, so step 1 lasts about 10 seconds and step 2 about 15.
                if (calibCountdown <= 1) {
                    if (calibStep == 1) {
                        // The center is sampled again at the end of step 1, so it reflects the
                        // stick at rest after the user let go.
                        cCenterYl = if (btYl > 0) btYl else 1650; cCenterSc = if (btSc > 0) btSc else 1650
                        calibStep = 2; calibCountdown = 15
                        cb.step1.visibility = View.GONE; cb.step2.visibility = View.VISIBLE; cb.step3.visibility = View.GONE
                        startDemoAnim()
                        feedback("中心点已记录，请移动摇杆到各个极限位置")
                    } else if (calibStep == 2) {
                        val ylRange = cMaxYl - cMinYl
                        val scRange = cMaxSc - cMinSc
                        // Average range sets the threshold: ranges 2800 and 2600 give 2700 × 0.1 =
                        // 270, clamped to 80; ranges 200 and 100 give 15.
                        val avgRange = (ylRange + scRange) / 2
                        directionThreshold = (avgRange * 0.1).roundToInt().coerceIn(15, 80)
                        // Saved locally before sending, so the calibration is kept even when the
                        // send fails.
                        saveCalibPrefs()
                        val sent = cmd.sendCalibration(cMaxSc, cMaxYl, cMinSc, cMinYl, cCenterSc, cCenterYl, directionThreshold)
                        // After step 3 the counter stays at 1 or less, so each later tick only
                        // refreshes the live values until the dialog is closed.
                        calibStep = 3
                        cb.step1.visibility = View.GONE; cb.step2.visibility = View.GONE; cb.step3.visibility = View.VISIBLE
                        stopDemoAnim()
                        cb.resultCenter.text = "中心值: YL=$cCenterYl, SC=$cCenterSc"
                        cb.resultRange.text = "范围: YL=$cMinYl-$cMaxYl, SC=$cMinSc-$cMaxSc"
                        feedback("摇杆校准完成！方向阈值已设置为 $directionThreshold")
                        feedback(if (sent) "校准数据已发送（方向阈值: $directionThreshold）" else "校准数据发送失败")
                    }
                    // Runs after the switch, so entering step 2 shows 15 at once.
                    if (calibStep == 2) cb.countdown2.text = calibCountdown.toString()
                    renderCalibLive()
                } else {
                    calibCountdown--
                    cb.countdown1.text = calibCountdown.toString()
                    cb.countdown2.text = calibCountdown.toString()
                }
            }
        }
    }

    private fun showCalibDialog() {
        // calibBinding is set here; the countdown loop and renderCalibLive use it to detect
        // whether the dialog is still open.
        val cb = EvxDialogCalibBinding.inflate(layoutInflater).also { calibBinding = it }
        val dlg = dialogOf(cb.root)
        // The dialog can't be cancelled by back or an outside tap; only the confirm button or a
        // dismissal from code closes it.
        dlg.setCancelable(false)
        // 无论以何种方式关闭，都统一停止校准
        dlg.setOnDismissListener { stopCalibration() }
        cb.btnConfirm.setOnClickListener { dlg.dismiss() }
        dlg.show()
        calibDialog = dlg
        cb.step1.visibility = View.VISIBLE; cb.step2.visibility = View.GONE; cb.step3.visibility = View.GONE
        cb.countdown1.text = calibCountdown.toString()
        cb.countdown2.text = "15"
        // Shows the starting center and collapsed range before the first device packet arrives.
        renderCalibLive()
    }

    private fun renderCalibLive() {
        // Does nothing once the calibration dialog is closed.
        val cb = calibBinding ?: return
        cb.scValue.text = "SC值: $btSc"
        cb.ylValue.text = "YL值: $btYl"
        cb.rangeSc.text = "SC: $cMinSc - $cMaxSc"
        cb.rangeYl.text = "YL: $cMinYl - $cMaxYl"
    }

    /**
     * Returning calibStep to 0 lets applyJoyConfig accept device readbacks again and stops step-2
     * range tracking in applyJ.
     */
    private fun stopCalibration() {
        calibJob?.cancel(); calibJob = null
        stopDemoAnim()
        calibStep = 0
        calibBinding = null; calibDialog = null
    }

    /** 步骤2演示动画：knob 绕 base 圆周匀速转动 */
    private fun startDemoAnim() {
        // Cancels any previous animator first, so at most one demo animation runs.
        val cb = calibBinding ?: return
        val knob = cb.demoKnob; val dp = resources.displayMetrics.density
        stopDemoAnim()
        demoAnim = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 2000L; repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                // Falls back to 100dp before layout gives the base a width.
                val base = if (cb.demoBase.width > 0) cb.demoBase.width else (100 * dp).toInt()
                val r = (base - 30 * dp) / 2f           // knob 中心转动半径
                val rad = Math.toRadians((it.animatedValue as Float).toDouble())
                // With dp = 2 and base = 200 px, r = (200 − 60) / 2 = 70, so at 0° the knob sits
                // at x = 100 + 70 − 30 = 140 and y = 100 − 30 = 70.
                knob.translationX = base / 2f + (r * cos(rad)).toFloat() - 15 * dp
                knob.translationY = base / 2f + (r * sin(rad)).toFloat() - 15 * dp
            }
            start()
        }
    }

    private fun stopDemoAnim() { demoAnim?.cancel(); demoAnim = null }

    /**
     * Written asynchronously with apply; loadPrefs reads the same keys.
     */
    private fun saveCalibPrefs() {
        prefs.edit()
            .putInt("cCenterYl", cCenterYl).putInt("cCenterSc", cCenterSc)
            .putInt("cMinYl", cMinYl).putInt("cMinSc", cMinSc)
            .putInt("cMaxYl", cMaxYl).putInt("cMaxSc", cMaxSc)
            .putInt("dirThreshold", directionThreshold)
            .apply()
    }

    private fun loadPrefs() {
        // With nothing saved, the calibration fields load as 0, validateCalibration fails, and
        // applyCalibration falls back to its defaults.
        cCenterYl = prefs.getInt("cCenterYl", 0); cCenterSc = prefs.getInt("cCenterSc", 0)
        cMinYl = prefs.getInt("cMinYl", 0); cMinSc = prefs.getInt("cMinSc", 0)
        cMaxYl = prefs.getInt("cMaxYl", 0); cMaxSc = prefs.getInt("cMaxSc", 0)
        directionThreshold = prefs.getInt("dirThreshold", 50)
        rampBhi1 = prefs.getFloat("rampBhi1", 7f).toDouble(); rampBhi2 = prefs.getFloat("rampBhi2", 4f).toDouble()
    }

    // ==================== render ====================

    private data class BtnState(val phoneControl: Boolean, val throttleMode: Boolean, val driveMode: String, val locked: Boolean)
    /**
     * Last drawn button state; null forces the next renderButtons to draw everything.
     */
    private var lastBtnState: BtnState? = null

    private fun renderAll() {
        renderStatus()
        renderButtons()
        renderSpeed()
        renderPressure()
        renderBars()
        // Called on every update so the joystick view and overlay always follow phoneControl.
        b.joystick.setPhoneControlOn(phoneControl)
        b.joystickOverlay.visibility = if (phoneControl) View.GONE else View.VISIBLE
        pressureDialogBinding?.voltageLive?.text = "前 ${frontVoltage}V ｜ 后 ${rearVoltage}V"
    }

    private fun renderStatus() {
        // Shows the phone joystick's direction while phone control is on, otherwise the direction
        // decoded from the device.
        b.statusDirection.text = "方向: ${if (phoneControl) joystickDirection else btDirection}"
        b.statusTouch.text = if (isTouching) "正在触摸" else "未触摸"
        b.statusTouch.setTextColor(Color.parseColor(if (isTouching) "#00B42A" else "#FF666666"))
        b.statusDrive.text = "驱动模式: $driveMode"
        b.statusCtrl.text = "控制模式: ${if (phoneControl) "手机控制" else controlMode}"
    }

    private fun renderButtons() {
        // 只在影响按钮外观的状态（手机控制/油门/驱动/锁）变化时才刷新
        val st = BtnState(phoneControl, throttleMode, driveMode, !examPassed)
        // The data class compares all four fields, so an unchanged state skips every view update
        // below.
        if (st == lastBtnState) return
        lastBtnState = st
        b.btnMain.isEnabled = examPassed
        b.btnMain.alpha = if (examPassed) 1f else 0.5f
        b.btnMain.setBackgroundResource(if (phoneControl) R.drawable.evx_btn_ctrl_green else R.drawable.evx_btn_ctrl_red)
        b.btnMainIcon.setImageResource(if (phoneControl) R.drawable.evx_ic_check else R.drawable.evx_ic_stop)
        b.btnMainText.text = when {
            !examPassed -> "完成新手考试后解锁"
            phoneControl -> "关闭手机控制"
            else -> "手机控制"
        }

        // The throttle and drive buttons are only enabled while phone control is on, matching
        // sendImmediateJoyC, which sends only then.
        b.btnThrottle.isEnabled = phoneControl
        b.btnThrottle.alpha = if (phoneControl) 1f else 0.5f
        b.btnThrottle.setBackgroundResource(if (throttleMode) R.drawable.evx_btn_ctrl_green else R.drawable.evx_btn_ctrl_blue)
        b.btnThrottleIcon.setImageResource(if (throttleMode) R.drawable.evx_ic_check else R.drawable.evx_ic_pad)
        b.btnThrottleText.text = if (throttleMode) "油门模式" else "遥控模式"

        b.btnDrive.isEnabled = phoneControl
        b.btnDrive.alpha = if (!phoneControl) 0.5f else 1f
        b.btnDrive.setBackgroundResource(if (driveMode == "前驱") R.drawable.evx_btn_ctrl_green else R.drawable.evx_btn_ctrl_blue)
        b.btnDriveIcon.setImageResource(if (driveMode == "前驱") R.drawable.evx_ic_up else R.drawable.evx_ic_down)
        b.btnDriveText.text = driveMode
    }

    private fun renderSpeed() {
        b.m1Speed.text = m1Speed?.let { fmt1(it) } ?: "—"
        b.m2Speed.text = m2Speed?.let { fmt1(it) } ?: "—"
    }

    /** 压力显示：非助力模式（ctrl≠4）时显示遮罩 */
    private fun renderPressure() {
        // The overlay covers the pressure area unless the vehicle reports Ctrl 4.
        val assistMode = ctrlValue == 4   // 车况=助力模式
        b.pressureOverlay.visibility = if (assistMode) View.GONE else View.VISIBLE
        // pstate 为 null 时隐藏
        val ps = pressureState
        b.pressureState.visibility = if (ps != null) View.VISIBLE else View.GONE
        // Any state code other than 0, 1 or 2 is shown as "运行".
        b.pressureState.text = when (ps) { 0 -> "空闲"; 1 -> "前进"; 2 -> "后退"; else -> "运行" }
        b.frontValue.text = frontPct?.let { "$it%" } ?: "—"
        // A missing percentage draws an empty bar but shows "—" as its text.
        setBarWidth(b.frontBar, frontPct ?: 0)
        b.rearValue.text = rearPct?.let { "$it%" } ?: "—"
        setBarWidth(b.rearBar, rearPct ?: 0)
        b.voltageLine.text = "电压  前 ${frontVoltage}V ｜ 后 ${rearVoltage}V"
    }

    private fun renderBars() {
        // 车况=驻车/助力：锁定摇杆显示 0%
        val parked = ctrlValue == 3 || ctrlValue == 4
        b.percentOverlay.visibility = if (parked) View.VISIBLE else View.GONE
        // The text is set even when the overlay is hidden; any Ctrl other than 3 gets the
        // assist-mode text.
        b.percentOverlayText.text = if (ctrlValue == 3) "驻车模式摇杆关闭" else "助力模式摇杆关闭"
        val up = if (parked) 0 else if (phoneControl) joyUp else btUp
        val down = if (parked) 0 else if (phoneControl) joyDown else btDown
        val left = if (parked) 0 else if (phoneControl) joyLeft else btLeft
        val right = if (parked) 0 else if (phoneControl) joyRight else btRight
        setBarHeight(b.barUp, up); b.valueUp.text = "${up}%"
        setBarHeight(b.barDown, down); b.valueDown.text = "${down}%"
        setBarHeight(b.barLeft, left); b.valueLeft.text = "${left}%"
        setBarHeight(b.barRight, right); b.valueRight.text = "${right}%"
    }

    // ==================== 通用 ====================

    private fun dialogOf(root: View): AlertDialog {
        // Transparent window background so the inflated layout provides its own frame; width is
        // 86% of the screen.
        val dlg = AlertDialog.Builder(requireContext()).create()
        dlg.setView(root)
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dlg.window?.setLayout((resources.displayMetrics.widthPixels * 0.86f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        return dlg
    }

    private fun errorDialog(title: String, msg: String) {
        MaterialAlertDialogBuilder(requireContext()).setTitle(title).setMessage(msg).setPositiveButton("知道了", null).show()
    }

    private fun feedback(text: String) = toast(text)

    internal fun toast(msg: String) {
        // requireContext throws if the fragment is detached, so callers must run while it is
        // attached.
        android.widget.Toast.makeText(requireContext(), msg, android.widget.Toast.LENGTH_SHORT).show()
    }

    /**
     * Leaves only onProgressChanged to implement for each slider.
     */
    internal abstract class SimpleSeek : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(sb: SeekBar) {}
        override fun onStopTrackingTouch(sb: SeekBar) {}
    }

    private fun animateBar(view: View, pct: Int, vertical: Boolean) {
        // Bars are sized as a share of their parent; nothing happens before the parent has been
        // laid out.
        val parent = view.parent as? View ?: return
        val full = if (vertical) parent.height else parent.width
        if (full <= 0) return
        // Integer math: a parent 333 px tall at 50% gives 166 px.
        val target = maxOf(0, full * pct / 100)
        val lp = view.layoutParams
        val cur = if (vertical) lp.height else lp.width
        if (cur == target) return
        (view.tag as? android.animation.ValueAnimator)?.cancel()
        val animator = android.animation.ValueAnimator.ofInt(cur, target).apply {
            duration = 120; interpolator = android.view.animation.LinearInterpolator()
            addUpdateListener {
                val v = it.animatedValue as Int
                // The layout is requested only when the size really changed, avoiding redundant
                // passes.
                if (vertical) { if (lp.height != v) { lp.height = v; view.requestLayout() } }
                else { if (lp.width != v) { lp.width = v; view.requestLayout() } }
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: android.animation.Animator) { view.tag = null }
            })
        }
        // Tag and start happen together; the end listener clears the tag when the animation
        // finishes or is cancelled.
        view.tag = animator; animator.start()
    }

    private fun setBarWidth(view: View, pct: Int) { animateBar(view, pct, false) }
    private fun setBarHeight(view: View, pct: Int) { animateBar(view, pct, true) }

    // ==================== 生命周期 ====================

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentControlBinding.inflate(inflater, container, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Preferences load before the collectors start, so the first packets are decoded with the
        // saved calibration.
        loadPrefs()
        wireButtons(); wireJoystick()
        // Tied to the view lifecycle, so the collectors stop with the view and never touch a
        // cleared binding.
        viewLifecycleOwner.lifecycleScope.launch {
            // The three collectors run concurrently as children of one launch, and end with the view.
            launch { ble.state.collect { onState(it) } }
            launch { ble.packets.collect { onPacket(it) } }
            launch { ble.examState.collect { onExamState(it) } }
        }
        // Draws once with the loaded values before any flow emits.
        renderAll()
    }

    override fun onDestroyView() {
        // A recreated view gets new buttons, so the cache is cleared to force a full button
        // redraw.
        lastBtnState = null
        stopCalibration()
        magcalJob?.cancel()
        // Phone control ends with the view, as when the fragment is hidden.
        if (phoneControl) safetyPhoneControlOff()
        super.onDestroyView(); _b = null
    }

    /**
     * Hiding the fragment turns phone control off at once, so no frames are sent from a screen
     * that is not visible.
     */
    override fun onHiddenChanged(hidden: Boolean) { super.onHiddenChanged(hidden); if (hidden && phoneControl) { safetyPhoneControlOff() } }

}
