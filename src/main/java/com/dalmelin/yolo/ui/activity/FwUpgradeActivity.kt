/*
 * Runs the vehicle firmware-update screen: it waits for the BLE link, fetches and downloads an
 * online image through FirmwareManifest or reads a user-picked local .bin, then shows a card that
 * offers the flash. Starting the flash suspends control, hands the image to FwUpgrader, maps its
 * phases onto a progress bar and a log, and runs a watcher job that cancels the flash if the link
 * drops. Whichever card was shown last sets fwImage, fwRecordTo and reshowCard together, so
 * startUpgrade and the retries act on that image. Every coroutine runs in lifecycleScope, and
 * onDestroy cancels the jobs, disarms firmware mode and clears upgrade mode.
 */
package com.dalmelin.yolo.ui.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.ble.fw.FirmwareManifest
import com.dalmelin.yolo.ble.fw.FwUpgrader
import com.dalmelin.yolo.databinding.ActivityFwUpgradeBinding
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class FwUpgradeActivity : AppCompatActivity() {

    private val binding by lazy { ActivityFwUpgradeBinding.inflate(layoutInflater) }
    private val ble = EvxBleManager
    private val cmd = ble.commander
    /**
     * The upgrader is built on the same BLE manager singleton that the state checks and commands
     * here use.
     */
    private val upgrader = FwUpgrader(ble)

    private var advancedExpanded = false
    /**
     * Rolling log, capped at 400 lines by appendLog and touched only on the UI thread.
     */
    private val logBuf = ArrayDeque<String>()
    private var logExpanded = false
    /**
     * Stays null until an online or local card has been shown, and startUpgrade does nothing while
     * it is null.
     */
    private var fwImage: ByteArray? = null
    /**
     * The version label saved for the device after a successful flash: the manifest version for
     * online images, or "local-<name>" for local ones.
     */
    private var fwRecordTo: String = ""
    private var upgradeJob: Job? = null
    /**
     * Set by showError, so the retry button does nothing until an error card has been shown.
     */
    private var retryAction: (() -> Unit)? = null
    private var fwArmJob: Job? = null
    private var prepJob: Job? = null
    private var watcherJob: Job? = null
    // 记住当前展示的在线/本地固件卡重建器，出错后“重试”回到它而非重跑有副作用的启动链路
    private var reshowCard: (() -> Unit)? = null

    // 高级入口：选择本地 .bin 固件
    private val pickBin = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) readLocalBin(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The manifest must be initialised before startAutoChain, which calls fetch and download.
        FirmwareManifest.init(this)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnRecheck.setOnClickListener { startAutoChain() }
        binding.btnRecheckNoFw.setOnClickListener { startAutoChain() }
        binding.btnOneClick.setOnClickListener { startUpgrade() }
        binding.btnRetry.setOnClickListener { retryAction?.invoke() }
        binding.btnCancel.setOnClickListener { cancelUpgrade() }
        binding.btnDone.setOnClickListener { finish() }
        binding.btnAdvancedToggle.setOnClickListener {
            advancedExpanded = !advancedExpanded
            binding.btnLocalBin.visibility = if (advancedExpanded) View.VISIBLE else View.GONE
            binding.btnAdvancedToggle.text =
                if (advancedExpanded) "高级：本地刷入 ▴" else "高级：本地刷入 ▾"
        }
        binding.btnLocalBin.setOnClickListener {
            pickBin.launch(arrayOf("application/octet-stream"))
        }
        binding.btnToggleLog.setOnClickListener {
            logExpanded = !logExpanded
            binding.logBox.visibility = if (logExpanded) View.VISIBLE else View.GONE
            binding.btnToggleLog.text = if (logExpanded) "收起日志 ▴" else "展开日志 ▾"
        }

        // 页面存续期间持续发送 FW ARM，退出页面时停止
        fwArmJob = lifecycleScope.launch {
            // Re-arms every 10 s for as long as the screen lives, and stops only when onDestroy
            // cancels the job or the scope is destroyed.
            while (true) { // 每 10s 重发
                cmd.sendFwArm(true)
                delay(10_000)
            }
        }

        startAutoChain()
    }

    override fun onDestroy() {
        super.onDestroy()
        prepJob?.cancel()
        upgradeJob?.cancel()
        watcherJob?.cancel()
        // The arm loop is cancelled before the disarm below is sent, so it cannot re-send true
        // after false.
        fwArmJob?.cancel()
        cmd.sendFwArm(false) // 退出固件页：解除 ARM
        if (ble.isUpgradeMode()) ble.setUpgradeMode(false) // 兜底清除升级模式
    }

    // ---- 单按钮自动链路：连接车辆 → 检查 → 下载 → 比对 → 出卡 ----
    private fun startAutoChain() {
        // Cancels any running chain so that quick repeat taps do not leave two chains writing the
        // same cards.
        prepJob?.cancel()
        hideAllCards()
        binding.cardPrep.visibility = View.VISIBLE
        setPrepLine(binding.prepConnect, "连接车辆…")
        setPrepLine(binding.prepCheck, "检查更新", pending = true)
        setPrepLine(binding.prepDownload, "下载校验", pending = true)
        prepJob = lifecycleScope.launch {
            // Waits in two stages when offline: up to 10 s, then a hint on the connect line, then
            // up to 20 s more, so the timeout error appears after about 30 s in all.
            if (!isVehicleConnected()) {
                // 触发自动连接
                EvxBleManager.maybeAutoConnect(this@FwUpgradeActivity)
                // 先等 10s，超时提示用户后再等 20s
                var conn = withTimeoutOrNull(10_000) { awaitConnected() }
                if (conn == null) {
                    setPrepLine(binding.prepConnect, "连接车辆…（请确认车辆已开机）")
                    conn = withTimeoutOrNull(20_000) { awaitConnected() }
                }
                if (conn == null) {
                    showError("连接车辆超时：请确认车辆已开机（长按开机键）后点「重试」") { startAutoChain() }
                    return@launch
                }
            }
            setPrepLine(binding.prepConnect, "车辆已连接", done = true)

            setPrepLine(binding.prepCheck, "检查更新…")
            // A null manifest is treated as "no online firmware" rather than an error, and the
            // local-flash entry stays reachable.
            val m = withContext(Dispatchers.IO) { FirmwareManifest.fetch() }
            if (m == null) {
                showNoFirmware()
                return@launch
            }
            setPrepLine(binding.prepCheck, "在线固件 ${m.fwVersion}" + if (m.date.isNotEmpty()) "（${m.date}）" else "", done = true)

            setPrepLine(binding.prepDownload, "下载固件并校验（${m.sizeBytes / 1024}KB）…")
            // Download exceptions also lead to the no-firmware card, with the exception message
            // shown in brackets.
            val bytes = try {
                withContext(Dispatchers.IO) { FirmwareManifest.download(this@FwUpgradeActivity, m) }
            } catch (e: Exception) {
                showNoFirmware(e.message)
                return@launch
            }
            // Same size bounds as the local path; an empty image or one larger than MAX_IMAGE is
            // rejected, and retry reruns the whole chain.
            if (bytes.isEmpty() || bytes.size > FwUpgrader.MAX_IMAGE) {
                showError("在线固件大小非法：${bytes.size}B（须 1..61440，F103 64KB flash）") { startAutoChain() }
                return@launch
            }
            setPrepLine(binding.prepDownload, "下载校验通过（sha256 ✓）", done = true)

            val rec = readFwRecord()
            // Plain string equality: with a stored record "1.2" and a manifest "1.2" the
            // up-to-date card appears; a null record (no device id, or never flashed) always shows
            // the upgrade card.
            if (rec != null && rec == m.fwVersion) showUpToDate(m) else showOnlineCard(m, bytes, rec)
        }
    }

    /** 连接且 notify 都就绪才算车辆在线 */
    private fun isVehicleConnected(): Boolean =
        ble.state.value.let { it.connected && it.notifyReady }

    /** 挂起直到车辆在线（配合超时使用） */
    private suspend fun awaitConnected() = ble.state.first { it.connected && it.notifyReady }

    /**
     * Three styles: done gets a check-mark prefix, pending a dot with no ellipsis, and active a
     * dot plus an appended ellipsis. It posts to the UI thread, so coroutines can call it
     * directly.
     */
    private fun setPrepLine(tv: TextView, base: String, done: Boolean = false, pending: Boolean = false) {
        runOnUiThread {
            tv.text = if (done) "✓ $base" else if (pending) "· $base" else "· $base…"
            tv.setTextColor(
                if (done) 0xFF00B42A.toInt()
                else if (pending) 0xFF999999.toInt() else 0xFF333333.toInt(),
            )
        }
    }

    // ---- 车端版本记录（按设备 ID 区分） ----
    private fun readFwRecord(): String? {
        // Records are keyed per device id; with no id, reading yields null (version unknown) and
        // writing does nothing.
        val mac = ble.state.value.deviceId ?: return null
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("fw_ver_$mac", null)
    }

    private fun writeFwRecord(ver: String) {
        val mac = ble.state.value.deviceId ?: return
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString("fw_ver_$mac", ver).apply()
    }

    /**
     * Every screen state starts from this so that only the cards it re-shows are visible.
     */
    private fun hideAllCards() {
        listOf(
            binding.cardPrep, binding.cardUpToDate, binding.cardNoFw, binding.cardUpgrade,
            binding.cardAdvanced, binding.cardProgress, binding.cardError, binding.cardLog, binding.cardDone,
        ).forEach { it.visibility = View.GONE }
    }

    private fun showUpToDate(m: FirmwareManifest.Info) {
        runOnUiThread {
            // 已是最新 → 清除固件更新提示
            com.dalmelin.yolo.ble.fw.FirmwareUpdateChecker.clear(this)
            hideAllCards()
            binding.upToDateText.text = "✅ 固件已是最新 ${m.fwVersion}" +
                if (m.date.isNotEmpty()) "（${m.date}）" else ""
            binding.cardUpToDate.visibility = View.VISIBLE
            // 已是最新也给「本地刷入」入口
            binding.cardAdvanced.visibility = View.VISIBLE
        }
    }

    private fun showNoFirmware(reason: String? = null) {
        runOnUiThread {
            hideAllCards()
            binding.noFwText.text = if (reason != null) "暂无在线固件（$reason）" else "暂无在线固件"
            binding.cardNoFw.visibility = View.VISIBLE
            binding.cardAdvanced.visibility = View.VISIBLE
        }
    }

    /**
     * The text setup runs on the UI thread, but the three fields below are set on the calling
     * thread first.
     */
    private fun showOnlineCard(m: FirmwareManifest.Info, bytes: ByteArray, rec: String?) {
        fwImage = bytes
        fwRecordTo = m.fwVersion
        // Captures the same manifest and bytes, so a retry rebuilds this card without downloading
        // again.
        reshowCard = { showOnlineCard(m, bytes, rec) }
        runOnUiThread {
            hideAllCards()
            binding.cardTitle.text = "发现新版本 ${m.fwVersion} · " +
                (if (rec != null) "当前 $rec" else "车端版本未知（首次使用）")
            binding.cardChangelog.visibility = if (m.changelog.isNotEmpty()) View.VISIBLE else View.GONE
            binding.cardChangelog.text = m.changelog
            binding.cardFwMeta.text = buildString {
                append("${bytes.size} B（${bytes.size / 1024}KB）")
                if (m.date.isNotEmpty()) append(" · ${m.date}")
                // Only the first 16 hex characters of the digest are shown.
                append(" · sha256 ${sha256(bytes).take(16)}…")
            }
            // 留一份可追溯日志行
            appendLog("在线固件就绪: ${m.fwVersion} ${bytes.size}B sha256=${sha256(bytes).take(16)}…")
            binding.cardUpgrade.visibility = View.VISIBLE
            binding.cardAdvanced.visibility = View.VISIBLE
        }
    }

    // ---- 本地 .bin 升级 ----
    private fun readLocalBin(uri: Uri) {
        lifecycleScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    // A null stream makes requireNotNull throw, which the catch below turns into a
                    // toast; the whole file is read into memory before the size check.
                    requireNotNull(contentResolver.openInputStream(uri)).use { it.readBytes() }
                }
                if (bytes.isEmpty() || bytes.size > FwUpgrader.MAX_IMAGE) {
                    toast("固件大小非法：${bytes.size}B（须 1..61440，F103 64KB flash）")
                    return@launch
                }
                // Keeps only the text after the last '/', so a segment like
                // "primary:Download/fw.bin" yields "fw.bin"; "local.bin" is used when there is no
                // segment.
                val name = uri.lastPathSegment?.substringAfterLast('/') ?: "local.bin"
                showLocalCard(bytes, name)
            } catch (e: Exception) {
                toast("读取文件失败：${e.message}")
            }
        }
    }

    private fun showLocalCard(bytes: ByteArray, name: String) {
        fwImage = bytes
        // The next online check compares the manifest version against this "local-" label.
        fwRecordTo = "local-$name"
        reshowCard = { showLocalCard(bytes, name) }
        runOnUiThread {
            hideAllCards()
            binding.cardTitle.text = "本地固件 $name"
            binding.cardChangelog.visibility = View.GONE
            binding.cardFwMeta.text = "大小: ${bytes.size} B（${bytes.size / 1024}KB）\n" +
                "sha256: ${sha256(bytes).take(16)}…\n刷成功将记录版本 local-$name"
            appendLog("本地固件就绪: $name ${bytes.size}B")
            binding.cardUpgrade.visibility = View.VISIBLE
            binding.cardAdvanced.visibility = View.VISIBLE
        }
    }

    // ---- 刷写主链路（从本地/在线通用：fwImage 已就位） ----
    private fun startUpgrade() {
        val image = fwImage ?: return
        // Checks the link only at start; a later drop is handled by the watcher job below.
        if (!isVehicleConnected()) {
            toast("车辆未连接，请先返回主页连接")
            return
        }
        hideAllCards()
        binding.cardProgress.visibility = View.VISIBLE
        binding.cardLog.visibility = View.VISIBLE
        binding.phaseText.text = "挂起控制流…"
        setProgress(0, "0%")
        // The log is cleared for each attempt, so the error card shows only this run's lines.
        logBuf.clear(); renderLog()

        upgradeJob = lifecycleScope.launch {
            cmd.suspendControl()
            appendLog("控制流已挂起（停车帧已发），等 500ms…")
            delay(500)
            // upgrade reports success as a Boolean; on failure lastError supplies the message, and
            // retry returns to the same card.
            val ok = upgrader.upgrade(image, ::onPhase, ::appendLog)
            if (ok) showDone() else showError(upgrader.lastError ?: "未知错误") { backToCard() }
        }
        // 断连时立即中断刷写，并提示供电中断可重刷
        watcherJob = lifecycleScope.launch {
            // Polls the link every 200 ms while the flash job is active and cancels that job on
            // the first disconnect.
            while (upgradeJob?.isActive == true) {
                if (!ble.state.value.connected) {
                    upgradeJob?.cancel()
                    break
                }
                delay(200)
            }
            // The loop also ends when the flash finishes, so the power error is shown only if the
            // link is down at that point; showDone and showError cancel this watcher first.
            if (upgradeJob != null && !ble.state.value.connected) {
                showError("供电中断？请确认电池 MOS 常开（长按开机键）后重试\n（中途掉电不会变砖，重新刷写即可）") { backToCard() }
            }
        }
    }

    /** 重试优先原地回到刚才的在线/本地固件卡（不重跑有副作用的启动链路），无则重链 */
    private fun backToCard() {
        // invoke returns Unit, which is non-null, so startAutoChain runs only when no card has
        // been recorded.
        reshowCard?.invoke() ?: startAutoChain()
    }

    private fun cancelUpgrade() {
        // The flash job is cancelled before the error card, so no later phase callback draws
        // progress over it.
        upgradeJob?.cancel()
        showError("已中止：车端固件不完整，请勿断开连接，立即点「重试」重新完成刷写") { backToCard() }
    }

    private fun showDone() {
        runOnUiThread {
            // Cancelling the watcher first keeps its disconnect check from replacing the done
            // card.
            watcherJob?.cancel()
            // The version record is written only here, after a successful flash.
            writeFwRecord(fwRecordTo)
            // 升级成功 → 清除固件更新提示
            com.dalmelin.yolo.ble.fw.FirmwareUpdateChecker.clear(this)
            hideAllCards()
            binding.doneTitle.text = "已升级到 $fwRecordTo ✅"
            binding.doneDetail.text = "车端已运行新固件，主页车辆状态将自动恢复。\n断电重上电仍为新固件。"
            binding.cardDone.visibility = View.VISIBLE
        }
    }

    private fun showError(msg: String, retry: () -> Unit) {
        runOnUiThread {
            watcherJob?.cancel()
            retryAction = retry
            hideAllCards()
            binding.errorDetail.text = msg
            binding.cardError.visibility = View.VISIBLE
            // The log card is revealed and expanded only when there are lines to show.
            if (logBuf.isNotEmpty()) {
                // 错误时展开日志
                binding.cardLog.visibility = View.VISIBLE
                if (!logExpanded) {
                    logExpanded = true
                    binding.logBox.visibility = View.VISIBLE
                    binding.btnToggleLog.text = "收起日志 ▴"
                }
            }
        }
    }

    // ---- Phase → UI ----
    private fun onPhase(phase: FwUpgrader.Phase) {
        // Phases map to fixed percentages (5, 10, 15, 97), with Write filling the range from 15 to
        // 95.
        runOnUiThread {
            when (phase) {
                is FwUpgrader.Phase.EnterBootloader -> {
                    binding.phaseText.text = "通知车端进入升级模式（FWIAP）…"
                    binding.progressBar.isIndeterminate = true
                }
                is FwUpgrader.Phase.Handshake -> {
                    binding.phaseText.text = "等待引导器就绪（MBL,READY）…"
                    setProgress(5, "5%")
                }
                is FwUpgrader.Phase.Get -> {
                    binding.phaseText.text = "发送固件参数（大小+CRC32）…"
                    setProgress(10, "10%")
                }
                is FwUpgrader.Phase.Erase -> {
                    binding.phaseText.text = "车端确认，开始接收（按住电源键保持供电）…"
                    setProgress(15, "15%")
                    binding.progressBar.isIndeterminate = true
                }
                is FwUpgrader.Phase.Write -> {
                    binding.progressBar.isIndeterminate = false
                    binding.phaseText.text = "写入固件… ${phase.sent}/${phase.total} B"
                    // The value is 15 + 80 * sent / total; for example, 30720 of 61440 bytes gives
                    // 55. Coercing total to at least 1 avoids a division by zero.
                    val pct = 15.0 + 80.0 * phase.sent / phase.total.coerceAtLeast(1)
                    setProgress(pct.toInt(), "${pct.toInt()}%")
                }
                is FwUpgrader.Phase.Finalize -> {
                    binding.phaseText.text = "CRC 校验 + 启动新固件…"
                    setProgress(97, "97%")
                }
                is FwUpgrader.Phase.Verify -> {
                    binding.phaseText.text = "等待车端启动（铁证校验 ≤10s）…"
                    binding.progressBar.isIndeterminate = true
                }
            }
        }
    }

    /**
     * Always clears indeterminate mode; callers that want it back set it afterwards, as Erase
     * does. It touches views directly, so it must run on the UI thread.
     */
    private fun setProgress(p: Int, text: String) {
        binding.progressBar.isIndeterminate = false
        binding.progressBar.progress = p
        binding.percentText.text = text
    }

    /**
     * Posts to the UI thread because FwUpgrader may call it from another thread; once past 400
     * lines, the oldest are dropped.
     */
    private fun appendLog(line: String) {
        runOnUiThread {
            logBuf.addLast(line)
            while (logBuf.size > 400) logBuf.removeFirst()
            renderLog()
        }
    }

    private fun renderLog() {
        // Rebuilds the whole text on every append.
        binding.logText.text = logBuf.joinToString("\n")
    }

    private fun sha256(bytes: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Lowercase hex, two characters per byte, so 64 characters for a SHA-256 digest.
        return d.joinToString("") { "%02x".format(it) }
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Name of the private SharedPreferences file that holds the per-device version records.
     */
    private companion object { const val PREFS_NAME = "evx_ble" }
}
