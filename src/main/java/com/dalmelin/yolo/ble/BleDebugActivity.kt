/*
 * Drives a Bluetooth debug screen: it requests Bluetooth permissions, scans and connects through
 * EvxBleManager, and sends commands through its commander. collectFlows collects every flow that
 * fills the screen: the device list, a rolling raw log of the newest 200 lines, decoded packets
 * grouped by type, and the connection state. renderStatus runs on each state emission and also
 * once a second from the ticker job, so the time since the last received packet keeps counting.
 * Decoded fields build up in one ordered map per packet type, and the whole decode panel is
 * redrawn after every packet.
 */
package com.dalmelin.yolo.ble

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dalmelin.yolo.databinding.ActivityBleDebugBinding
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.floor

/**
 * BLE 调试页（原生 View）。
 *
 * 能力：
 *  - 蓝牙权限请求
 *  - 扫描列表（过滤 nb/evx）+ 连接/断开
 *  - 连接状态、服务/特征 UUID、MTU、RSSI、心跳计数、距上次收包 ms、重连次数
 *  - 一键手机控制开关 + tab 切换
 *  - 原始指令发送框
 *  - 实时原文日志（可复制）
 *  - 协议解码面板（解析好的 EvxPacket 字段）
 */
class BleDebugActivity : AppCompatActivity() {

    /**
     * Inflated on first access, which is setContentView in onCreate; all later view access goes
     * through this same instance.
     */
    private val binding by lazy { ActivityBleDebugBinding.inflate(layoutInflater) }
    /**
     * The manager is referenced, not created, so scan and connection state live outside this
     * activity.
     */
    private val ble = EvxBleManager
    private val cmd = ble.commander

    private var deviceAdapter: ArrayAdapter<String>? = null
    /**
     * Kept in the same order as the adapter rows, which are rebuilt from this list on every
     * emission, so a clicked row position indexes straight into it.
     */
    private var cachedDevices: List<EvxBleManager.ScanDevice> = emptyList()

    // 协议解码面板：按 $D/$J/$L/$F 聚合最新字段
    private val dMap = LinkedHashMap<String, String>()
    /**
     * Each of these maps holds a "__title" key plus field values. Keys are never removed, so a
     * field that is missing or null in a newer packet keeps the last value seen. LinkedHashMap
     * keeps fields in first-seen order.
     */
    private val jMap = LinkedHashMap<String, String>()
    private val lMap = LinkedHashMap<String, String>()
    private val fMap = LinkedHashMap<String, String>()
    /**
     * Raw text of packets of any other type, trimmed to the newest 6 in onPacket.
     */
    private val otherLines = ArrayDeque<String>()

    // 日志缓冲
    private val logBuf = ArrayDeque<String>()
    /**
     * Once-per-second status refresh started in collectFlows and cancelled in onDestroy.
     */
    private var ticker: Job? = null

    // ----- 权限 -----
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val allOk = grants.values.all { it }
            // Runs for both the scan button and a connect tap, and a full grant always starts a
            // scan, so a device tapped before granting has to be tapped again. An empty result map
            // also counts as granted, since all() over no values is true.
            if (allOk) doStartScan()
            else toast("缺少蓝牙权限，无法扫描")
        }

    /**
     * Delegates to the companion check with this activity as the context.
     */
    private fun hasAllPerms(): Boolean = hasAllPerms(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        binding.statusText.typeface = Typeface.MONOSPACE
        binding.logText.typeface = Typeface.MONOSPACE
        binding.decodeText.typeface = Typeface.MONOSPACE

        deviceAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        binding.deviceList.adapter = deviceAdapter
        // getOrNull ignores a position that has no matching device.
        binding.deviceList.setOnItemClickListener { _, _, position, _ ->
            cachedDevices.getOrNull(position)?.let { connectDevice(it) }
        }

        binding.btnScan.setOnClickListener {
            // The button toggles: while a scan runs it stops it, otherwise it checks permissions
            // before scanning.
            if (ble.state.value.scanning) ble.stopScan() else checkPermsAndScan()
        }
        binding.btnDisconnect.setOnClickListener { ble.disconnect() }

        // The tab buttons send page subscription 0, 1 or 4; the P1 and P0 buttons turn phone
        // control on and off.
        binding.btnTab0.setOnClickListener { cmd.sendPageSubscription(0) }
        binding.btnTab1.setOnClickListener { cmd.sendPageSubscription(1) }
        binding.btnTab4.setOnClickListener { cmd.sendPageSubscription(4) }
        binding.btnP1.setOnClickListener { cmd.setPhoneControl(true) }
        binding.btnP0.setOnClickListener { cmd.setPhoneControl(false) }
        binding.btnSend.setOnClickListener { sendManual() }
        binding.btnCopyLog.setOnClickListener { copyLog() }
        // Clears only this screen's buffer and view; the log flow keeps emitting into it.
        binding.btnClearLog.setOnClickListener { logBuf.clear(); binding.logText.text = "" }

        // Must come after view setup, because the collectors write to the adapter and text views
        // as soon as they emit.
        collectFlows()
    }

    override fun onDestroy() {
        super.onDestroy()
        ticker?.cancel()
        // Scanning stops when the screen goes away; an open connection is not touched here.
        ble.stopScan()
    }

    private fun checkPermsAndScan() {
        if (hasAllPerms()) doStartScan() else permissionLauncher.launch(requiredPerms())
    }

    private fun doStartScan() {
        toast("开始扫描（10s，过滤 nb/evx）")
        ble.startScan(this)
    }

    private fun connectDevice(dev: EvxBleManager.ScanDevice) {
        // Connecting also needs the permissions; without them the request is launched and this tap
        // does nothing more.
        if (!hasAllPerms()) {
            permissionLauncher.launch(requiredPerms()); return
        }
        toast("连接 ${dev.displayName} …")
        ble.connect(this, dev.address)
    }

    private fun collectFlows() {
        lifecycleScope.launch {
            // Replaces the whole list on each emission, keeping cachedDevices and the rows in the
            // same order.
            ble.devices.collect { list ->
                cachedDevices = list
                deviceAdapter?.clear()
                deviceAdapter?.addAll(list.map {
                    "${it.displayName}  ${it.originalName}\n${it.address}  ${it.rssi}dBm"
                })
                deviceAdapter?.notifyDataSetChanged()
            }
        }
        lifecycleScope.launch {
            ble.log.collect { line ->
                val ts = fmtTime(line.uptimeMs)
                // CR and LF are shown as escapes so each entry stays on one line, both in the view
                // and in the copied text.
                val body = line.text.replace("\r", "\\r").replace("\n", "\\n")
                logBuf.addLast("[$ts] ${line.dir} $body")
                // Keeps only the newest 200 lines; the full text is joined again on every new
                // line.
                while (logBuf.size > 200) logBuf.removeFirst()
                binding.logText.text = logBuf.joinToString("\n")
            }
        }
        lifecycleScope.launch {
            ble.packets.collect { pkt -> onPacket(pkt) }
        }
        lifecycleScope.launch {
            // The emitted value is ignored, because renderStatus reads state.value itself.
            ble.state.collect { renderStatus() }
        }
        ticker = lifecycleScope.launch {
            // Without this tick, the time since the last packet would only change when the state
            // changed.
            while (isActive) { delay(1000); renderStatus() }
        }
    }

    private fun renderStatus() {
        val s = ble.state.value
        val sb = StringBuilder()
        sb.append("扫描: ${if (s.scanning) "进行中" else "否"}   连接: ")
        sb.append(when {
            // Checked in order: a connected link counts as ready only once notifyReady is set;
            // until then it shows as still configuring.
            s.connected && s.notifyReady -> "已就绪"
            s.connected -> "已连接(配置中)"
            s.connecting -> "连接中…"
            else -> "未连接"
        })
        sb.append("\n设备: ${s.displayName ?: "-"} (${s.deviceName ?: "-"})\nMAC: ${s.deviceId ?: "-"}")
        sb.append("\n服务: ${s.serviceUuid ?: "-"}")
        sb.append("\n写特征: ${s.writeCharUuid ?: "-"}  通知: ${s.notifyCharUuid ?: "-"}")
        sb.append("\nMTU: ${s.mtu}")
        // Int.MIN_VALUE marks an unknown RSSI.
        if (s.rssi != Int.MIN_VALUE) {
            sb.append("\nRSSI: ${s.rssi}dBm ${s.rssiQuality}")
            if (s.rssiWeak) sb.append(" ⚠信号弱")
        } else sb.append("\nRSSI: -")
        // A negative value means no receive time is known, and it prints as "-".
        val sinceRx = ble.elapsedSinceRx()
        sb.append("\n心跳: ${s.heartbeatCount}  距上次收包: ${if (sinceRx >= 0) "${sinceRx}ms" else "-"}")
        sb.append("  重连: ${s.reconnectAttempts}")
        sb.append("\ntab: ${s.currentTab}  手机控制: ${if (s.phoneControl) "开" else "关"}")
        s.lastError?.let { sb.append("\n⚠ $it") }
        binding.statusText.text = sb.toString()

        binding.btnScan.text = if (s.scanning) "停止扫描" else "扫描设备"
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        binding.btnDisconnect.visibility =
            if (s.connected || s.connecting) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Known types merge into their section under titles such as "$D"; the backslash stops Kotlin
     * from reading $D as a string template.
     */
    private fun onPacket(pkt: EvxPacket) {
        when (pkt) {
            is EvxPacket.D -> merge(dMap, kvOfD(pkt), "\$D")
            is EvxPacket.J -> merge(jMap, kvOfJ(pkt), "\$J")
            is EvxPacket.L -> merge(lMap, kvOfL(pkt), "\$L")
            is EvxPacket.F -> merge(fMap, kvOfF(pkt), "\$F")
            else -> otherLines.addLast("${pkt::class.java.simpleName} ${pkt.raw.trim()}")
        }
        // Trimmed after every packet, although only the else branch adds lines.
        while (otherLines.size > 6) otherLines.removeFirst()
        renderDecode()
    }

    private fun merge(map: LinkedHashMap<String, String>, kv: List<Pair<String, String>>, title: String) {
        // Written on every merge; its presence is what makes renderDecode show the section.
        map["__title"] = title
        kv.forEach { (k, v) -> map[k] = v }
    }

    private fun renderDecode() {
        val sb = StringBuilder()
        // Sections always print in the order D, J, L, F, and a section with no packet yet has a
        // null title and is skipped.
        listOf(dMap to dMap["__title"], jMap to jMap["__title"],
            lMap to lMap["__title"], fMap to fMap["__title"]).forEach { (map, title) ->
            if (title != null) {
                // The title stays in the map, so every section merged so far is printed on each
                // render; the loop skips "__title" in the field list.
                sb.append("[$title]\n")
                map.forEach { (k, v) -> if (k != "__title") sb.append("  $k=$v\n") }
                sb.append('\n')
            }
        }
        if (otherLines.isNotEmpty()) {
            sb.append("[其他]\n"); otherLines.forEach { sb.append("  $it\n") }
        }
        binding.decodeText.text = sb.toString()
    }

    private fun sendManual() {
        val text = binding.inputCmd.text.toString().trim()
        // Blank or whitespace-only input sends nothing.
        if (text.isEmpty()) return
        val ok = cmd.sendRaw(text)
        // A false result from sendRaw is reported as not connected or no write characteristic.
        toast(if (ok) "已入队: $text" else "发送失败（未连接/无写特征）")
    }

    private fun copyLog() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the current buffer, so at most the newest 200 lines.
        cm.setPrimaryClip(ClipData.newPlainText("bleLog", logBuf.joinToString("\n")))
        toast("已复制 ${logBuf.size} 条日志")
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ----- 格式化 -----
    private fun fmtTime(uptimeMs: Long): String {
        // Shifts a timestamp on the elapsedRealtime clock to wall time. With now at 1,000,000,
        // elapsedRealtime at 50,000 and a line stamped 48,000, wall is 998,000, two seconds ago.
        // Calendar then formats it in the default time zone.
        val wall = System.currentTimeMillis() - SystemClock.elapsedRealtime() + uptimeMs
        val cal = Calendar.getInstance().apply { timeInMillis = wall }
        return "%02d:%02d:%02d.%03d".format(
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND)
        )
    }

    private fun num(v: Double?): String? {
        if (v == null) return null
        // Whole finite values drop the fraction: 3.0 gives "3" and 3.5 stays "3.5". NaN fails the
        // equality check and Infinity fails the isInfinite check, so both fall through to
        // toString.
        if (v == floor(v) && !v.isInfinite()) return v.toLong().toString()
        return v.toString()
    }

    private fun kv(vararg pairs: Pair<String, Any?>): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        for ((k, v) in pairs) {
            // Null fields are left out entirely, which is why older values stay in the section
            // maps.
            if (v == null) continue
            val s = when (v) {
                is Double -> num(v) ?: v.toString()
                else -> v.toString()
            }
            out.add(k to s)
        }
        return out
    }

    /**
     * Pairs are listed in display order for a new section. The layout label comes from newLayout,
     * and for the old layout from whether raw contains a comma.
     */
    private fun kvOfD(p: EvxPacket.D) = kv(
        "layout" to (if (p.newLayout) "新16字段" else "旧${if (p.raw.contains(',')) "逗号分隔" else "空格分隔"}布局"),
        "rele" to p.rele, "lble" to p.lble, "batl" to p.batl,
        "motocl" to p.motocl, "motocr" to p.motocr, "motoal" to p.motoal, "motoar" to p.motoar,
        "motosl" to p.motosl, "motosr" to p.motosr, "km" to p.km, "maxa" to p.maxa,
        "ctrl" to p.ctrl, "dist" to p.dist, "dir" to p.dir, "locator" to p.locator,
        "mainboard" to p.mainboard, "pa3" to p.pa3, "pa0" to p.pa0, "yl" to p.yl,
        "sc" to p.sc, "dist2" to p.dist2, "dist3" to p.dist3, "pstate" to p.pstate,
        "locator3" to p.locator3, "loc_signal" to p.locSignal, "mb_signal" to p.mbSignal,
        "pa7" to p.pa7, "locfreq" to p.locfreq, "mbfreq" to p.mbfreq,
        "loc3freq" to p.loc3freq, "zf" to p.zf, "xl1" to p.xl1, "xl2" to p.xl2,
        "yaw" to p.yaw, "zgro" to p.angularVelocity, "magcal" to p.magcal,
        "magfail" to p.magfail
    )

    /**
     * Two kv lists are concatenated, which gives the same result as one call, with evt, res, fr
     * and rr last.
     */
    private fun kvOfJ(p: EvxPacket.J) = kv(
        "yl" to p.yl, "sc" to p.sc, "pa3" to p.pa3, "pa0" to p.pa0,
        "pa7" to p.pa7, "pstate" to p.pstate, "km" to p.km, "ctrl" to p.ctrl,
        "motosl" to p.motosl, "motosr" to p.motosr, "zf" to p.zf,
        "magcal" to p.magcal, "magfail" to p.magfail, "resultByte" to p.resultByte
    ) + kv("evt" to p.evtCount, "res" to p.resultCode, "fr" to p.fr, "rr" to p.rr)

    /**
     * The second list adds a layout label from legacyPower, so the L section also gets a "layout"
     * field.
     */
    private fun kvOfL(p: EvxPacket.L) = kv(
        "dist" to p.dist, "dist2" to p.dist2, "dist3" to p.dist3,
        "locator" to p.locator, "mainboard" to p.mainboard,
        "locator3" to p.locator3, "locfreq" to p.locfreq,
        "mbfreq" to p.mbfreq, "loc3freq" to p.loc3freq, "pa7" to p.pa7
    ) + kv(
        "layout" to (if (p.legacyPower) "旧功率布局" else "新布局"),
        "pwrx1" to p.pwrx1, "pwrx3" to p.pwrx3, "pwrxM" to p.pwrxM,
        "pwfp1" to p.pwfp1, "pwfp3" to p.pwfp3, "pwfpM" to p.pwfpM,
        "c4freq" to p.c4freq, "dist4" to p.dist4, "locator4" to p.locator4,
        "zgro" to p.zgro, "pwrx4" to p.pwrx4, "pwfp4" to p.pwfp4
    )

    /**
     * All F fields go through kv, so null ones are skipped and whole doubles print without a
     * fraction.
     */
    private fun kvOfF(p: EvxPacket.F) = kv(
        "cx" to p.cx, "cy" to p.cy, "dx" to p.dx, "dy" to p.dy,
        "cddist" to p.cddist, "cdangle" to p.cdangle, "speed" to p.speed,
        "action" to p.action, "isdactive" to p.isdactive, "seck" to p.seck,
        "secn" to p.secn, "secax" to p.secax, "secpin" to p.secpin,
        "dsek" to p.dsek, "fx" to p.fx, "fy" to p.fy, "fvalid" to p.fvalid,
        "eph" to p.eph, "efl" to p.efl, "rc" to p.rc, "rd" to p.rd,
        "bhi" to p.bhi, "wz1" to p.wz1, "wz2" to p.wz2, "yaw" to p.yaw,
        "kd8" to p.kd8, "stg" to p.stg, "turn" to p.turn, "mag" to p.mag,
        "d0x" to p.d0x, "d0y" to p.d0y, "pflag" to p.pflag, "lky" to p.lky,
        "ad" to p.ad, "lkon" to p.lkon, "d0fx" to p.d0fx, "d0fy" to p.d0fy,
        "d0fflag" to p.d0fflag, "d0kc" to p.d0kc, "d0kf" to p.d0kf,
        "revkd0" to p.revkd0, "revhit" to p.revhit, "zflags" to p.zflags
    )

    /** 蓝牙权限（主界面开机回连也用）。 */
    companion object {
        // API 31 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier versions need
        // ACCESS_FINE_LOCATION instead.
        internal fun requiredPerms(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        // True only if every permission for the running API level is granted.
        internal fun hasAllPerms(context: Context): Boolean = requiredPerms().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
