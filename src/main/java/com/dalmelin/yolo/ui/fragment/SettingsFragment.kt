/*
 * Backs the settings screen: sliders for max speed, max current and base size, switches for
 * lights, sound, auto-return and auto-reconnect, a battery type and series picker, and buttons for
 * pairing, firmware upgrade, hiding the coordinates card and factory reset. Every setting lives in
 * a private field. loadPrefs fills the fields before the wire methods push them into views and
 * attach listeners. Each listener updates its field, persists it, shows a toast and, for
 * device-bound settings, sends through sendOrToast, which refuses while disconnected. Connection
 * state and battery-config packets arrive from EvxBleManager flows collected in the view's
 * lifecycle scope, and the render methods rewrite views from the fields.
 */
package com.dalmelin.yolo.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dalmelin.yolo.R
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.ble.EvxPacket
import com.dalmelin.yolo.ble.fw.FirmwareUpdateChecker
import com.dalmelin.yolo.databinding.EvxDialogPairingBinding
import com.dalmelin.yolo.databinding.FragmentSettingsBinding
import com.dalmelin.yolo.ui.activity.FwUpgradeActivity
import com.dalmelin.yolo.ui.view.JoystickView

import kotlinx.coroutines.launch

/**
 * 设置页：滑块、开关、电池配置与系统操作。
 *
 *  1. 遥控配对  → sendPairing()
 *  2. 查看坐标  → 直接读摇杆 debug 值（renderCoords）
 *  3. 固件升级  → 进入升级页
 *  4. 恢复出厂  → 清空本地持久化，回到初始默认值
 */
class SettingsFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so b throws outside that window; only
     * applyBattConfig checks _b before touching views.
     */
    private var _b: FragmentSettingsBinding? = null
    private val b get() = _b!!

    // ---- 本地设置（App 端持久化）----
    private var autoReturn = false
    // 连接状态由 EvxBleManager.state 订阅维护（见 onViewCreated），设置发送统一走 sendOrToast。
    private var connected = false
    /**
     * ble is the EvxBleManager object itself, and cmd is read from it once, when the fragment is
     * constructed.
     */
    private val ble = EvxBleManager
    private val cmd = ble.commander
    // 默认值：最大速度 30、最大电流 30、底座大小 250。
    // 最大速度/电流/灯/声 由设置指令推送；底座大小仅本地。都持久化缓存。
    private var maxSpeed = 30       // 10–50 km/h，步进 5
    /**
     * Progress is maxCurrent - 10, so 30 A sits at progress 20.
     */
    private var maxCurrent = 30     // 10–50 A，1A 步进
    /**
     * Progress is (baseSize - 200) / 10, so 250 sits at progress 5.
     */
    private var baseSize = 250      // 200–500 rpx，步进 10，仅本地
    private var lightsOn = true
    private var soundOn = true
    /** 是否自动连接上次设备。 */
    private var autoReconnect = true
    /**
     * Kept only in memory; the hide button sets it false, and nothing in this class sets it back
     * to true, including factory reset.
     */
    private var showCoordsCard = true

    // ---- 电池配置（页内管理，预设型号自动算参数；设备读回同步）----
    private var battType = "lithium"    // lithium | lifepo4 | leadacid
    private var battSeries = 6          // 串数
    private var battMaxV = 25.2         // 满电总电压
    private var battMinV = 21.0         // 空电总电压
    private var battMaxA = 30.0         // 最大放电电流
    // 每种电池：每串满电电压、每串空电电压、可选串数。
    private val battConfigs = mapOf(
        "lithium" to BattSpec(4.2, 3.5, intArrayOf(4, 5, 6, 7, 8, 9, 10)),
        "lifepo4" to BattSpec(3.7, 2.8, intArrayOf(4, 5, 6, 7, 8, 9, 10)),
        "leadacid" to BattSpec(14.4, 10.8, intArrayOf(1, 2, 3)),
    )
    /**
     * Protocol codes sent by the save button; applyBattConfig maps 2 and 3 back, and any other
     * code to lithium.
     */
    private val typeCode = mapOf("lithium" to 1, "lifepo4" to 2, "leadacid" to 3)

    /**
     * Rounds half up to one decimal through Math.round, e.g. 35.238 → 352.38 → 352 → 35.2.
     */
    private fun round1(v: Double): Double = Math.round(v * 10) / 10.0
    /**
     * An unknown battType leaves all three values unchanged. Example: leadacid with 2 series gives
     * 28.8 V, 21.6 V and 888 / 28.8 = 30.83 → 30.8 A.
     */
    private fun recomputeBattSpecs() {
        val cfg = battConfigs[battType] ?: return
        battMaxV = round1(cfg.vPerCell * battSeries)
        battMinV = round1(cfg.minPerCell * battSeries)
        // 最大电流 = 888 / 满电电压，保留一位小数。
        battMaxA = round1(888.0 / battMaxV)
    }

    /** 设备电池配置字段合并进页面状态并重新渲染（仅出现的字段覆盖；同步回显不回写设备）。 */
    private fun applyBattConfig(p: EvxPacket.BattConfig) {
        // Snapshot of all five battery fields, taken before merging, to detect a real change.
        val before = Triple(battType to battSeries, battMaxV to battMinV, battMaxA)
        p.type?.let { battType = when (it) { 2 -> "lifepo4"; 3 -> "leadacid"; else -> "lithium" } }
        p.series?.let { battSeries = it }
        // Device voltages and current are taken as sent and are not recomputed from type and
        // series.
        p.maxVoltage?.let { battMaxV = it }
        p.minVoltage?.let { battMinV = it }
        p.maxCurrent?.let { battMaxA = it }
        // 仅当数值真正变化时才提示，原样回读不刷屏。
        val changed = before != Triple(battType to battSeries, battMaxV to battMinV, battMaxA)
        // Fields are merged even without a view; they are then drawn by renderAll the next time
        // onViewCreated runs.
        if (_b == null) return
        renderBattery()
        if (changed) feedback("电池设置已从设备同步")
    }

    /**
     * Lazy, so the first access (in loadPrefs) needs the fragment attached to a context.
     */
    private val prefs by lazy {
        requireContext().getSharedPreferences("evx_settings", Context.MODE_PRIVATE)
    }

    /**
     * While true, switch listeners return at once, so programmatic isChecked changes do not
     * persist, toast or send. It starts true, wireSwitches clears it, and confirmReset raises it
     * around its own setChecked calls.
     */
    private var wiring = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _b = FragmentSettingsBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the wire methods, because they copy the fields into slider positions and
        // switch states.
        loadPrefs()
        wireSliders()
        wireSwitches()
        wireBattery()
        wireSystemOps()
        // 订阅连接状态 + 电池配置回包。
        viewLifecycleOwner.lifecycleScope.launch {
            // These collectors run in the view's lifecycleScope, so they end with the view and a
            // recreated view starts one pair again; applyBattConfig still merges state first and
            // only renders when the view exists.
            launch { ble.state.collect { connected = it.connected } }
            // Only BattConfig packets are handled here; every other packet type is ignored.
            launch { ble.packets.collect { p -> if (p is EvxPacket.BattConfig) applyBattConfig(p) } }
        }
        // Draws value labels, the coordinates card and the battery section from the freshly loaded
        // fields.
        renderAll()
        renderFwDot()
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The coordinates are static joystick values read only at render time, so they and the
        // firmware dot are refreshed each time the tab becomes visible.
        if (!hidden) { renderCoords(); renderFwDot() }
    }

    /** 设置 tab 内「固件升级」行的小红点：有可用升级包时显示，无则隐藏。 */
    private fun renderFwDot() {
        // A non-null result from availableUpdate shows the dot; null hides it.
        b.fwRedDot.setVisibility(
            if (FirmwareUpdateChecker.availableUpdate(requireContext()) != null)
                View.VISIBLE else View.GONE
        )
    }

    // ---------------- 滑块 ----------------
    // 滑块松手才持久化 + 发送，值未变时直接返回，避免重复设 / 重复发。

    private fun wireSliders() {
        // 按当前设置初始化滑块位置。
        b.maxSpeedSeek.progress = (maxSpeed - 10) / 5
        b.maxCurrentSeek.progress = maxCurrent - 10
        b.baseSizeSeek.progress = (baseSize - 200) / 10

        // Only onStopTrackingTouch is overridden, so both the value label and the setting change
        // only on release, not while dragging.
        b.maxSpeedSeek.setOnSeekBarChangeListener(object : SimpleSeek() {
            override fun onStopTrackingTouch(sb: SeekBar?) {
                val step = b.maxSpeedSeek.progress            // 松手才定档
                // Progress 4 gives 10 + 4 × 5 = 30 km/h.
                val v = 10 + step * 5
                if (v == maxSpeed) return                     // early-return：值未变
                // The field, the preference and the toast are all updated before sending; when
                // disconnected, the new value stays saved locally and a second "未连接" toast
                // follows.
                maxSpeed = v
                prefs.edit().putInt("maxSpeed", v).apply()
                renderSliders()
                feedback("最大速度已设置为 $v")
                sendOrToast { cmd.sendVmax(v) }
            }
        })
        b.maxCurrentSeek.setOnSeekBarChangeListener(object : SimpleSeek() {
            override fun onStopTrackingTouch(sb: SeekBar?) {
                // Progress 20 gives 30 A.
                val v = 10 + b.maxCurrentSeek.progress         // 整数，松手定档
                if (v == maxCurrent) return
                maxCurrent = v
                prefs.edit().putInt("maxCurrent", v).apply()
                renderSliders()
                feedback("最大电流已设置为 ${v}A")
                sendOrToast { cmd.sendSettingCommand("current", v) }
            }
        })
        b.baseSizeSeek.setOnSeekBarChangeListener(object : SimpleSeek() {
            override fun onStopTrackingTouch(sb: SeekBar?) {
                // Progress 5 gives 250.
                val v = 200 + b.baseSizeSeek.progress * 10     // rpx，松手定档
                if (v == baseSize) return
                baseSize = v
                prefs.edit().putInt("baseSize", v).apply()
                renderSliders()
                feedback("底座大小已设置为 ${v}rpx")           // UI-only，不发协议
            }
        })
    }

    /**
     * Supplies no-op bodies for the two unused callbacks and leaves onStopTrackingTouch abstract,
     * so each slider must implement it.
     */
    private abstract class SimpleSeek : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) = Unit
        override fun onStartTrackingTouch(sb: SeekBar?) = Unit
    }

    // ---------------- 开关 ----------------

    private fun wireSwitches() {
        // Listeners are attached only after these assignments, so setting initial states does not
        // trigger them.
        b.switchLights.isChecked = lightsOn
        b.switchSound.isChecked = soundOn
        b.switchAutoReturn.isChecked = autoReturn
        b.switchAutoReconnect.isChecked = autoReconnect
        // 初始化 setChecked 完成后才放开监听，避免触发提示
        wiring = false

        // 各开关：发送前 sendOrToast 守卫连接，统一 feedback，
        // content = sendSettingCommand(key, flag 0/1)。
        b.switchLights.setOnCheckedChangeListener { _, on ->
            if (wiring) return@setOnCheckedChangeListener
            lightsOn = on
            prefs.edit().putBoolean("lightsOn", on).apply()
            feedback(if (on) "灯光已开启" else "灯光已关闭")
            sendOrToast { cmd.sendSettingCommand("light", if (on) 1 else 0) }
        }
        b.switchSound.setOnCheckedChangeListener { _, on ->
            if (wiring) return@setOnCheckedChangeListener
            soundOn = on
            prefs.edit().putBoolean("soundOn", on).apply()
            feedback(if (on) "声音提示已开启" else "声音提示已关闭")
            sendOrToast { cmd.sendSettingCommand("sound", if (on) 1 else 0) }
        }
        b.switchAutoReturn.setOnCheckedChangeListener { _, on ->
            if (wiring) return@setOnCheckedChangeListener
            autoReturn = on
            prefs.edit().putBoolean("autoReturn", on).apply()
            feedback(if (on) "自动回位已开启" else "自动回位已关闭")
            sendOrToast { cmd.sendSettingCommand("auto", if (on) 1 else 0) }
        }
        // 自动连接：本地设置（不发协议），交给 EvxBleManager 保存。
        b.switchAutoReconnect.setOnCheckedChangeListener { _, on ->
            if (wiring) return@setOnCheckedChangeListener
            autoReconnect = on
            // Persisted by EvxBleManager rather than in prefs, so factory reset's clear() neither
            // resets this value nor this switch.
            ble.setAutoReconnectEnabled(requireContext(), on)
            feedback(if (on) "自动连接已开启" else "自动连接已关闭，下次启动不自动连接")
        }
    }

    // ---------------- 电池配置（页内，预设→自动算参数）----------------

    private fun wireBattery() {
        b.typeLithium.setOnClickListener { selectBatteryType("lithium") }
        b.typeLifepo4.setOnClickListener { selectBatteryType("lifepo4") }
        b.typeLeadacid.setOnClickListener { selectBatteryType("leadacid") }
        b.btnSaveBattery.setOnClickListener {
            // Falls back to code 1 if battType has no entry.
            val t = typeCode[battType] ?: 1
            // Shows the saved toast only when sendOrToast returns true: connected, and the send
            // itself reported success.
            if (sendOrToast { cmd.sendBatterySettings(t, battSeries, battMaxV, battMinV, battMaxA) }) {
                feedback("电池设置已保存")
            }
        }
    }

    private fun selectBatteryType(type: String) {
        // Re-tapping the selected type does nothing, so the current series and values are kept.
        if (type == battType) return
        val cfg = battConfigs[type] ?: return
        // Switching to a type that does not offer the current series picks its first option.
        // Example: lithium 6 → leadacid gives 1 series, so 14.4 V, 10.8 V and 888 / 14.4 = 61.67 →
        // 61.7 A.
        if (battSeries !in cfg.seriesOptions) battSeries = cfg.seriesOptions.first()
        battType = type
        recomputeBattSpecs()
        renderBattery()
    }

    /**
     * Called from the series chips that renderBattery rebuilds; picking a series only changes
     * local state, and the save button sends it.
     */
    private fun selectBatterySeries(s: Int) {
        if (s == battSeries) return
        battSeries = s
        recomputeBattSpecs()
        renderBattery()
    }

    // ---------------- 系统操作（统一小 Toast 反馈）----------------

    private fun wireSystemOps() {
        b.btnHideCoords.setOnClickListener {
            // Hides the card immediately; later renderCoords calls keep it hidden through
            // showCoordsCard.
            showCoordsCard = false
            b.coordsCard.visibility = View.GONE
        }
        // 固件升级：进入升级页。
        b.btnFwUpgrade.setOnClickListener {
            startActivity(Intent(requireContext(), FwUpgradeActivity::class.java))
        }
        b.btnPairing.setOnClickListener { showPairingModal() }
        b.btnReset.setOnClickListener { confirmReset() }
    }

    /** 遥控配对：未连接只提示；已连接发 sendPairing，发送成功才提示配对已开始。 */
    private fun showPairingModal() {
        val pb = EvxDialogPairingBinding.inflate(layoutInflater)
        val d = dialogOf(pb.root)
        pb.btnClose.setOnClickListener { d.dismiss() }
        pb.btnCancel.setOnClickListener { d.dismiss() }
        pb.btnConfirm.setOnClickListener {
            // 未连接时 sendOrToast 提示 "未连接"；无论结果都关闭弹窗。
            val sent = sendOrToast { cmd.sendPairing() }
            d.dismiss()
            if (sent) feedback("遥控配对已开始，请等待配对完成...")
        }
        d.show()
    }

    private fun confirmReset() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("恢复出厂设置")
            .setMessage("确定要将全部本地设置恢复为默认值吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("恢复出厂") { _, _ ->
                // 恢复出厂只重置本地配置与 UI 状态，不向设备发指令。
                prefs.edit().clear().apply()
                maxSpeed = 30; maxCurrent = 30; baseSize = 250
                lightsOn = true; soundOn = true; autoReturn = false
                battType = "lithium"; battSeries = 6; battMaxV = 25.2; battMinV = 21.0; battMaxA = 30.0
                // Raised so that the setChecked calls below do not save, toast or send. Setting
                // seek progress from code does not fire onStopTrackingTouch, so the sliders need
                // no guard.
                wiring = true
                b.maxSpeedSeek.progress = (maxSpeed - 10) / 5
                b.maxCurrentSeek.progress = maxCurrent - 10
                b.baseSizeSeek.progress = (baseSize - 200) / 10
                b.switchLights.isChecked = lightsOn
                b.switchSound.isChecked = soundOn
                b.switchAutoReturn.isChecked = autoReturn
                wiring = false
                // Derives the limits from lithium × 6, giving 25.2 V, 21 V and 35.2 A, which
                // replaces the battMaxA just assigned.
                recomputeBattSpecs()
                renderAll()
                feedback("已恢复出厂设置")
            }
            .show()
    }

    // ---------------- 渲染 ----------------

    private fun renderAll() { renderSliders(); renderCoords(); renderBattery() }

    private fun renderSliders() {
        b.maxSpeedValue.text = "$maxSpeed km/h"
        b.maxCurrentValue.text = "$maxCurrent A"
        b.baseSizeValue.text = "$baseSize rpx"
    }

    // ---------------- 查看坐标：直接读摇杆 debug 值 ----------------

    private fun renderCoords() {
        b.coordsCard.visibility = if (showCoordsCard) View.VISIBLE else View.GONE
        // 触点坐标 / 摇杆坐标 / 相对坐标，直接读摇杆控件的 debug 值。
        b.touchCoordsValue.text = "X: ${JoystickView.debugTouchX}, Y: ${JoystickView.debugTouchY}"
        b.joystickCoordsValue.text = "X: ${JoystickView.debugKnobX}, Y: ${JoystickView.debugKnobY}"
        b.relativeCoordsValue.text = "X: ${JoystickView.debugRelX}, Y: ${JoystickView.debugRelY}"
    }

    /**
     * Called after every battery change; it restyles all three type buttons and rebuilds the
     * series chips.
     */
    private fun renderBattery() {
        val typeButtons = mapOf(
            "lithium" to b.typeLithium, "lifepo4" to b.typeLifepo4, "leadacid" to b.typeLeadacid,
        )
        for ((t, v) in typeButtons) {
            val sel = t == battType
            v.setBackgroundResource(if (sel) R.drawable.evx_bg_seg_selected else R.drawable.evx_bg_seg_group)
            v.setTextColor(if (sel) 0xFFFFFFFF.toInt() else 0xFF666666.toInt())
        }
        val cfg = battConfigs[battType] ?: return
        // The chips are removed first so that repeated renders do not stack duplicates. If
        // battSeries is not among the options, for example a value read from the device, no chip
        // is highlighted.
        b.seriesContainer.removeAllViews()
        for (s in cfg.seriesOptions) {
            val sel = s == battSeries
            val chip = TextView(context).apply {
                text = "${s}串"; textSize = 12f
                setTextColor(if (sel) 0xFFFFFFFF.toInt() else 0xFF666666.toInt())
                setBackgroundResource(if (sel) R.drawable.evx_bg_chip_selected else R.drawable.evx_bg_chip)
                // Padding and margin values are raw pixels, not dp.
                gravity = Gravity.CENTER; setPadding(20, 5, 20, 5)
                setOnClickListener { selectBatterySeries(s) }
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = 8 }
            b.seriesContainer.addView(chip, lp)
        }
        b.specMaxV.text = "${formatOneDecimal(battMaxV)}V"
        b.specMinV.text = "${formatOneDecimal(battMinV)}V"
        b.specMaxA.text = "${formatOneDecimal(battMaxA)}A"
    }

    // ---------------- 工具 ----------------

    /** 设置项发送守卫：未连接提示 "未连接" 并拦截（不发送），连接才执行 send。 */
    private fun sendOrToast(send: () -> Boolean): Boolean {
        // connected comes from the ble.state collector; when connected, the result is whatever
        // send returns.
        if (!connected) { feedback("未连接"); return false }
        return send()
    }

    /** 模态：透明窗口背景、0.86 屏宽、高度自适应。 */
    private fun dialogOf(root: View): AlertDialog {
        val d = AlertDialog.Builder(requireContext()).create()
        d.setView(root)
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is 0.86 of the screen width in pixels, truncated, e.g. 1080 → 928; height wraps
        // the content.
        d.window?.setLayout((resources.displayMetrics.widthPixels * 0.86f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        return d
    }

    /**
     * Every user-facing message in this class goes through here as a short Toast, which needs an
     * attached context.
     */
    private fun feedback(text: String) { toast(text) }
    private fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

    private fun loadPrefs() {
        maxSpeed = prefs.getInt("maxSpeed", 30)
        maxCurrent = prefs.getInt("maxCurrent", 30)
        // Base size is clamped, e.g. a stored 520 becomes 500. Speed and current below are reset
        // instead: a stored 60 becomes 30, not 50.
        baseSize = prefs.getInt("baseSize", 250).coerceIn(200, 500)
        lightsOn = prefs.getBoolean("lightsOn", true)
        soundOn = prefs.getBoolean("soundOn", true)
        autoReturn = prefs.getBoolean("autoReturn", false)
        // Read from EvxBleManager rather than from this fragment's prefs file.
        autoReconnect = ble.isAutoReconnectEnabled(requireContext())
        // 最大速度/电流若越界，落默认 30。
        if (maxSpeed !in 10..50) maxSpeed = 30
        if (maxCurrent !in 10..50) maxCurrent = 30
    }

    /** 电池规格：每串满电电压 + 每串最低电压 + 可选串数。 */
    private data class BattSpec(val vPerCell: Double, val minPerCell: Double, val seriesOptions: IntArray)

    // 保留一位小数，整数值去掉 ".0"（如 "21"）。
    private fun formatOneDecimal(v: Double): String {
        /**
         * Gives one decimal, e.g. 35.238 → "35.2"; the ".0" suffix is then dropped.
         */
        val s = String.format("%.1f", v)
        return if (s.endsWith(".0")) s.dropLast(2) else s
    }
}
