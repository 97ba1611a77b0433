package com.dalmelin.yolo.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dalmelin.yolo.R
import com.dalmelin.yolo.ble.BleDebugActivity
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.ble.EvxPacket
import com.dalmelin.yolo.ble.fw.FirmwareUpdateChecker
import com.dalmelin.yolo.databinding.ActivityEvxControlBinding
import com.dalmelin.yolo.databinding.EvxDeviceRowBinding
import com.dalmelin.yolo.ui.fragment.ControlFragment
import com.dalmelin.yolo.util.Updater
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 主界面（启动页）：底部 6 个 tab —— 0 首页 1 控制 2 相机 3 教程 4 跟随 5 设置。
 * 首页是连接卡 + 实时遥测；其余 tab 的 Fragment 首次选中时创建，之后 hide/show，切换时发页面订阅 $M。
 */
class EvxControlActivity : AppCompatActivity() {

    internal val ble = EvxBleManager
    private val binding by lazy { ActivityEvxControlBinding.inflate(layoutInflater) }
    private val home get() = binding.home

    private class Tab(val icon: ImageView, val text: TextView, val container: View, val factory: (() -> Fragment)?)
    private val tabs by lazy {
        with(binding) {
            listOf(
                Tab(tab0Icon, tab0Text, contentHome, null),
                Tab(tab1Icon, tab1Text, contentControl, ControlTab),
                Tab(tab2Icon, tab2Text, contentCamera, CameraTab),
                Tab(tab3Icon, tab3Text, contentTutorial, TutorialTab),
                Tab(tab4Icon, tab4Text, contentFollow, FollowTab),
                Tab(tab5Icon, tab5Text, contentSettings, SettingsTab),
            )
        }
    }

    private var lastState: EvxBleManager.EvxBleState? = null
    private var lastD: EvxPacket.D? = null
    private var battCfg: EvxPacket.BattConfig? = null

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.values.all { it }) ble.maybeAutoConnect(this) else toast("缺少蓝牙权限，无法连接车辆")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Application)
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        listOf(binding.tab0, binding.tab1, binding.tab2, binding.tab3, binding.tab4, binding.tab5)
            .forEachIndexed { i, v -> v.setOnClickListener { selectTab(i) } }
        selectTab(0)

        home.btHeader.setOnClickListener {
            home.btContent.isVisible = !home.btContent.isVisible
            home.btChevron.rotation = if (home.btContent.isVisible) 0f else -90f
        }
        home.btnConnect.setOnClickListener {
            val s = ble.state.value
            if (s.connected || s.connecting) ble.disconnect() else startScan()
        }
        binding.btnRefresh.setOnClickListener { startScan() }
        home.btnBleDebug.setOnClickListener { startActivity(Intent(this, BleDebugActivity::class.java)) }
        home.examBanner.setOnClickListener {
            startActivity(Intent(this, ExamActivity::class.java).putExtra(ExamActivity.EXTRA_TYPE, "MANUAL"))
        }
        home.fwBanner.setOnClickListener { startActivity(Intent(this, FwUpgradeActivity::class.java)) }
        home.fwBannerClose.setOnClickListener {
            FirmwareUpdateChecker.availableUpdate(this)?.let { FirmwareUpdateChecker.dismiss(this, it) }
            renderFwBanner()
        }

        lifecycleScope.launch { observeBleState() }
        lifecycleScope.launch { observeDevices() }
        lifecycleScope.launch { observeExamState() }
        lifecycleScope.launch { observePackets() }

        // 开机：权限 → 自动回连上次车辆；检查固件与 App 更新
        if (BleDebugActivity.hasAllPerms(this)) ble.maybeAutoConnect(this) else permissionLauncher.launch(BleDebugActivity.requiredPerms())
        lifecycleScope.launch {
            FirmwareUpdateChecker.checkOnce(this@EvxControlActivity)
            renderFwBanner()
        }
        Updater.check(this, true)
    }

    override fun onResume() {
        super.onResume()
        renderFwBanner()
    }

    // ── tab ──────────────────────────────────────────────────────
    private fun selectTab(index: Int) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        tabs.forEachIndexed { i, t ->
            val selected = i == index
            t.container.isVisible = selected
            val color = if (selected) COLOR_SELECTED else COLOR_MUTED
            t.icon.setColorFilter(color)
            t.text.setTextColor(color)
            val f = fm.findFragmentByTag("tab$i")
            when {
                !selected -> f?.let { tx.hide(it) }
                f != null -> tx.show(f)
                t.factory != null -> tx.add(t.container.id, t.factory.invoke(), "tab$i")
            }
        }
        tx.commitNow()   // 页面先建好，订阅后设备回传的设置才有人接收
        ble.commander.sendPageSubscription(index)
    }

    // ── 连接卡 ───────────────────────────────────────────────────
    private fun startScan() {
        if (BleDebugActivity.hasAllPerms(this)) ble.startScan(this) else permissionLauncher.launch(BleDebugActivity.requiredPerms())
    }

    internal fun onStateArrived(s: EvxBleManager.EvxBleState) {
        val prev = lastState
        lastState = s
        if (prev == null) return
        if (s.lastError != null && s.lastError != prev.lastError) toast(s.lastError)
        if (s.notifyReady && !prev.notifyReady) toast("已连接 ${s.displayName ?: s.deviceName ?: ""}")
        if (!s.connected && prev.connected) toast("连接已断开")
    }

    internal fun renderBle(s: EvxBleManager.EvxBleState) {
        val ready = s.connected && s.notifyReady
        home.btBadge.text = when {
            ready -> "已连接"
            s.connected || s.connecting -> "连接中"
            else -> "未连接"
        }
        home.btBadge.setBackgroundResource(if (ready) R.drawable.evx_bg_badge_on else R.drawable.evx_bg_badge_off)
        home.btnConnect.text = when {
            s.connected || s.connecting -> "断开"
            s.scanning -> "扫描中…"
            else -> "扫描连接"
        }
        home.scanIndicator.isVisible = s.scanning
        home.deviceListBox.isVisible = !s.connected && !s.connecting
        home.hcardLiveDot.alpha = if (ready) 1f else 0.3f
        home.rssiLine.text = if (s.rssi == Int.MIN_VALUE) "信号: --"
        else "信号: ${s.rssi}dBm ${s.rssiQuality}${if (s.rssiWeak) " ⚠信号弱" else ""}"
    }

    /** 未就绪或定位器/主板无信号时，距离条上盖遮罩 */
    internal fun renderOverlay() {
        val s = ble.state.value
        val d = lastD
        home.distOverlay.isVisible = !(s.connected && s.notifyReady) || d == null || d.locator == 0 || d.mainboard == 0
    }

    internal fun renderDeviceList(list: List<EvxBleManager.ScanDevice>) {
        home.deviceListContainer.removeAllViews()
        home.noDeviceTip.isVisible = list.isEmpty()
        for (dev in list) {
            val row = EvxDeviceRowBinding.inflate(layoutInflater, home.deviceListContainer, false)
            row.deviceName.text = dev.displayName
            row.deviceSignal.text = "${dev.rssi}dBm"
            row.deviceSignalIcon.setImageResource(signalIcon(dev.rssi))
            row.root.setOnClickListener {
                toast("连接 ${dev.displayName} …")
                ble.connect(this, dev.address)
            }
            home.deviceListContainer.addView(row.root)
        }
    }

    private fun signalIcon(rssi: Int) = when {
        rssi >= -55 -> R.drawable.evx_sig5
        rssi >= -65 -> R.drawable.evx_sig4
        rssi >= -75 -> R.drawable.evx_sig3
        rssi >= -85 -> R.drawable.evx_sig2
        else -> R.drawable.evx_sig1
    }

    internal fun renderExamBanner(e: EvxBleManager.ExamState) {
        home.examBanner.isVisible = e == EvxBleManager.ExamState.FAIL
        home.examBannerText.text = "新手考试未通过：完成考试后解锁手机操控，点此开始"
    }

    private fun renderFwBanner() {
        val v = FirmwareUpdateChecker.availableUpdate(this)
        home.fwBanner.isVisible = v != null
        if (v != null) {
            home.fwBannerText.text =
                if (FirmwareUpdateChecker.isUnknownVersion(this)) "发现固件 $v（当前版本未知），点此升级" else "发现新固件 $v，点此升级"
        }
    }

    // ── 遥测 ─────────────────────────────────────────────────────
    internal fun onPacket(p: EvxPacket) {
        when (p) {
            is EvxPacket.D -> renderD(p)
            is EvxPacket.BattConfig -> {
                battCfg = p
                home.batteryConfigLine.text = "电池: ${BATT_TYPES[p.type] ?: "锂电"} ${p.series ?: "-"}串  " +
                    "${num(p.maxVoltage)}V / ${num(p.minVoltage)}V  ${num(p.maxCurrent)}A"
            }
            else -> Unit
        }
    }

    private fun renderD(d: EvxPacket.D) {
        lastD = d
        val speed = (d.km ?: 0) / 10.0
        home.speedValue.text = String.format(Locale.US, "%.1f", speed)
        home.speedUnit.text = "km/h"
        val maxSpeed = getSharedPreferences("evx_settings", MODE_PRIVATE).getInt("maxSpeed", 30)
        gauge(home.speedGauge, speed / maxSpeed)
        home.rpmLeft.text = "左 ${d.motosl ?: "--"} rpm"
        home.rpmRight.text = "右 ${d.motosr ?: "--"} rpm"
        val maxa = (d.maxa ?: 0).toDouble()
        home.maxCurrentValue.text = "最大电流 ${d.maxa ?: "--"} A"
        colored(home.m1Current, "M1 电流", d.motocl, "A", CurrentColorOverMax(maxa))
        colored(home.m2Current, "M2 电流", d.motocr, "A", CurrentColorOverMax(maxa))
        colored(home.m1Temp, "M1 温度", d.motoal, "℃", TempColorOver60)
        colored(home.m2Temp, "M2 温度", d.motoar, "℃", TempColorOver60)
        colored(home.m1Limit, "M1 限流", d.xl1, "A", CurrentColorUnder10)
        colored(home.m2Limit, "M2 限流", d.xl2, "A", CurrentColorUnder10)
        if (maxa > 0) gauge(home.driveGauge, ((d.motocl ?: 0.0) + (d.motocr ?: 0.0)) / (2 * maxa))
        home.ctrlModeValue.text = d.ctrl?.let { ControlFragment.CTRL_MODE_MAP[it] } ?: "--"
        home.driveModeValue.text = when (d.zf) { null -> "--"; 1 -> "前驱"; else -> "后驱" }
        home.dirIcon.text = DIR_ICONS[d.dir] ?: "•"
        home.dirValue.text = DIR_NAMES[d.dir] ?: "停止"
        home.distValue.text = "距离 ${d.dist?.let { "${num(it)} m" } ?: "--"}"
        gauge(home.distBar, (d.dist ?: 0.0) / 10.0)
        d.yaw?.let { home.yawValue.text = "航向 ${num(it)}°"; home.compass.setHeading(it.toFloat()) }
        home.angularVelValue.text = "角速度 ${d.angularVelocity?.let { "${num(it)}°/s" } ?: "--"}"
        battery(home.battVehicleVoltage, "车辆", home.battVehiclePct, home.battVehiclePctSign, d.batl,
            battCfg?.minVoltage, battCfg?.maxVoltage)
        battery(home.battRemoteVoltage, "遥控器", home.battRemotePct, home.battRemotePctSign, d.rele, REMOTE_MIN_V, REMOTE_MAX_V)
        home.hcardPulse.alpha = 1f
        home.hcardPulse.animate().alpha(0f).setDuration(600).start()
        renderOverlay()
    }

    private fun colored(v: TextView, label: String, value: Double?, unit: String, rule: (Double) -> Int) {
        v.text = "$label ${value?.let { "${num(it)} $unit" } ?: "--"}"
        v.setTextColor(value?.let(rule) ?: COLOR_TEXT)
    }

    private fun battery(volt: TextView, label: String, pct: TextView, sign: TextView, v: Double?, min: Double?, max: Double?) {
        volt.text = "$label ${v?.let { "${num(it)}V" } ?: "--"}"
        val p = if (v != null && min != null && max != null && max > min)
            (((v - min) / (max - min)) * 100).toInt().coerceIn(0, 100) else null
        pct.text = p?.toString() ?: "--"
        sign.isVisible = p != null
    }

    /** 条形仪表：按比例横向缩放（左端为原点） */
    private fun gauge(v: View, fraction: Double) {
        v.pivotX = 0f
        v.scaleX = fraction.coerceIn(0.0, 1.0).toFloat()
    }

    private fun num(d: Double?): String = d?.let { String.format(Locale.US, "%.1f", it) } ?: "--"

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    companion object {
        const val COLOR_TEXT = 0xFF1D2129.toInt()
        const val COLOR_HIGH_CUR = 0xFFFF7D00.toInt()
        const val COLOR_HIGH_TEMP = 0xFFF53F3F.toInt()
        private val COLOR_SELECTED = Color.parseColor("#FF1677FF")
        private val COLOR_MUTED = Color.parseColor("#FF86909C")
        // 遥控器为单节锂电（每串 4.2V 满 / 3.5V 空，同设置页锂电参数）
        private const val REMOTE_MAX_V = 4.2
        private const val REMOTE_MIN_V = 3.5
        private val BATT_TYPES = mapOf(1 to "锂电", 2 to "磷酸铁锂", 3 to "铅酸")
        private val DIR_NAMES = mapOf(1 to "前进", 2 to "后退", 3 to "左转", 4 to "右转")
        private val DIR_ICONS = mapOf(0 to "■", 1 to "↑", 2 to "↓", 3 to "←", 4 to "→")
    }
}
