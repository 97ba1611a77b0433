/*
 * Runs one BLE session with a vehicle: scanning keeps only matching advertisements and ranks them
 * by signal, then connect or maybeAutoConnect opens a GATT. The GATT callback then requests the
 * MTU, discovers services, picks the write and notify characteristics and writes the CCC
 * descriptor. onNotifyReady then starts the keepalive loops, the commander handshake and the exam
 * query. All outgoing data goes through one unlimited channel drained by writerLoop, which keeps a
 * single write in flight using chunkWriteCb and onCharacteristicWrite. Incoming notifications pass
 * through the parser and decoder into the frames, packets and log flows, or go whole to
 * rawRxListener in upgrade mode. Disconnects branch on autoSession, userDisconnect and upgrade
 * mode into system-driven reconnect, timed retries, scheduled reconnects or giving up.
 */
package com.dalmelin.yolo.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object EvxBleManager {

    private const val TAG = "EvxBleManager"
    internal const val SCAN_WINDOW_MS = 10_000L
    /**
     * A chunked write sends at most 18 US-ASCII characters, one byte each, per GATT write, pausing
     * WRITE_CHUNK_GAP_MS between chunks.
     */
    private const val WRITE_CHUNK_SIZE = 18
    private const val WRITE_CHUNK_GAP_MS = 20L
    /**
     * Standard Client Characteristic Configuration descriptor; writing it is what turns
     * notifications or indications on at the peripheral.
     */
    private const val CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb"

    private const val CONNECT_MAX_RETRY = 3          // 连接建立失败重试次数
    private const val NOTIFY_MAX_RETRY = 3           // notify 订阅失败重试（每次 +1s 退避）
    private const val HANDSHAKE_MAX_RETRY = 15
    private const val PAGE_SUB_MAX_RETRY = 5
    internal const val HEARTBEAT_INTERVAL_MS = 5_000L
    internal const val RSSI_INTERVAL_MS = 10_000L
    internal const val RX_CHECK_INTERVAL_MS = 5_000L
    internal const val RX_TIMEOUT_MS = 15_000L
    /**
     * MTU asked for on the first connect of a GATT; EvxBleState.mtu starts at 23, the BLE default
     * ATT MTU.
     */
    internal const val MTU_REQUEST = 512
    /**
     * Upper bound compared against state.reconnectAttempts in scheduleAutoReconnect; onNotifyReady
     * resets that count to 0.
     */
    private const val RECONNECT_MAX = 5
    internal const val RECONNECT_DELAY_MS = 3_000L
    private const val EXAM_PREFS = "evx_exam"        // 考试通过缓存（按 MAC 存）
    internal const val EXAM_QUERY_TIMEOUT_MS = 2_000L // 考试状态查询超时
    // 开机自动回连上次车辆
    private const val PREFS_NAME = "evx_ble"
    private const val KEY_LAST_ADDR = "last_addr"
    private const val KEY_AUTO_RECONNECT = "auto_reconnect"
    private const val AUTO_CONNECT_MAX_FAIL = 3      // 自动回连连续未握手成功的次数上限，达到即忘车
    // 连上后兜底发现服务的等待（onMtuChanged 未回调时），发现后无需再等
    internal const val ConnectedServiceDelayMs = 2_500L
    internal const val ServicesDiscoveredServiceDelayMs = 0L

    // ── 状态模型（给 UI 用）──────────────────────────────────────
    data class ScanDevice(
        val address: String,
        /** 扫描原始名。 */
        val originalName: String,
        /** 按序编号后的展示名。 */
        val displayName: String,
        val rssi: Int,
    )

    /**
     * Immutable snapshot published on state; every change goes through updateState, which replaces
     * the whole value with a copy. rssi = Int.MIN_VALUE means no reading yet.
     */
    data class EvxBleState(
        val scanning: Boolean = false,
        val connecting: Boolean = false,
        val connected: Boolean = false,         // GATT 已连接
        val notifyReady: Boolean = false,       // 特征+CCC 就绪
        val writeReady: Boolean = false,        // 至少能写

        val deviceName: String? = null,
        val displayName: String? = null,
        val deviceId: String? = null,           // MAC
        val serviceUuid: String? = null,
        val writeCharUuid: String? = null,      // 优先 FFF2
        val notifyCharUuid: String? = null,     // 优先 FFF1
        val mtu: Int = 23,

        val rssi: Int = Int.MIN_VALUE,
        val rssiQuality: String = "未知",
        val rssiWeak: Boolean = false,
        val heartbeatCount: Int = 0,
        val lastRxElapsedMs: Long = -1,         // -1 表示从未收到
        val reconnectAttempts: Int = 0,

        val currentTab: Int = 0,
        val phoneControl: Boolean = false,

        val lastError: String? = null,
    )

    private val _state = MutableStateFlow(EvxBleState())
    val state: StateFlow<EvxBleState> = _state

    private val _devices = MutableStateFlow<List<ScanDevice>>(emptyList())
    val devices: StateFlow<List<ScanDevice>> = _devices

    /**
     * No replay, so only collectors already subscribed see a frame; tryEmit returns false and the
     * frame is lost once 512 unconsumed items are buffered.
     */
    private val _frames = MutableSharedFlow<String>(extraBufferCapacity = 512)
    val frames: SharedFlow<String> = _frames

    /**
     * replay = 1 hands a new collector the most recent decoded packet at once.
     */
    private val _packets = MutableSharedFlow<EvxPacket>(replay = 1, extraBufferCapacity = 512)
    val packets: SharedFlow<EvxPacket> = _packets

    /**
     * The last 200 TX/RX lines are replayed to each new collector, so a log screen opened later
     * still shows recent traffic.
     */
    private val _log = MutableSharedFlow<LogLine>(replay = 200, extraBufferCapacity = 512)
    val log: SharedFlow<LogLine> = _log

    data class LogLine(val dir: String, val uptimeMs: Long, val text: String) // dir: TX/RX

    val commander: EvxCommander = EvxCommander(this)

    // ── 内部状态 ─────────────────────────────────────────────────
    internal var appContext: Context? = null
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal var gatt: BluetoothGatt? = null
    internal var writeCharacteristic: BluetoothGattCharacteristic? = null
    internal var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private val parser = EvxFrameParser()

    // 扫描结果 address→device（按 MAC 去重）
    private val foundDevices = LinkedHashMap<String, ScanDevice>()

    // F000 服务下的 IO 特征缓存（F001/F002）
    private val ioChars = HashMap<String, BluetoothGattCharacteristic>()

    /**
     * Updated from handlePacket each time a V4K packet is decoded; the setter is internal.
     */
    @Volatile var lastV4K: EvxPacket.V4K? = null; internal set

    // 升级模式下每条 RX 原始字节整块交给此监听
    @Volatile var rawRxListener: ((ByteArray) -> Unit)? = null

    /**
     * Mirrored into the parser by setWaitingForAt; cleared when an AtResponse packet arrives.
     */
    @Volatile private var waitingForAt = false
    @Volatile private var upgradeModeFlag = false

    /** 升级模式开关：开启 → 停保活、停重连、停摇杆流 */
    fun setUpgradeMode(on: Boolean) {
        // Turning the mode on only stops the loops; the GATT stays open for upgrade traffic, and
        // onGattDisconnected does not reconnect while the flag is set.
        upgradeModeFlag = on
        if (on) {
            stopKeepaliveLoops(); cancelReconnect()
            commander.stopJoystickStream()
        } else {
            // 升级结束 → 若仍连着，重建保活；清升级残留缓存
            rawRxListener = null
            // Cached F000 characteristics and parser leftovers from upgrade traffic are dropped
            // before normal framing resumes.
            ioChars.clear()
            parser.reset()
            val s = _state.value
            if (s.connected && s.notifyReady) startKeepaliveLoops()
        }
    }
    internal fun isUpgradeMode(): Boolean = upgradeModeFlag
    /**
     * Completion slot for the single write in flight: writeChunk and writeBytes set it,
     * onCharacteristicWrite completes it with the GATT status, and it is null when nothing is
     * pending.
     */
    internal var chunkWriteCb: CompletableDeferred<Int>? = null
    /**
     * Same pattern for the CCC descriptor write in selectChannelsAndEnableNotify, completed by
     * onDescriptorWrite.
     */
    internal var descriptorWriteCb: CompletableDeferred<Int>? = null
    /**
     * False after closeGatt or an auto-session drop, which makes the next STATE_CONNECTED request
     * the MTU before discovery.
     */
    internal var servicesRequested = false
    /**
     * Cleared on every received notification and at the start of each connection attempt.
     */
    @Volatile internal var healPending = false
    /**
     * Lets onGattDisconnected tell a first connection that never came up (timed retries up to
     * CONNECT_MAX_RETRY) from a drop after a link existed (scheduleAutoReconnect).
     */
    @Volatile internal var everConnected = false
    internal var connectAttempt = 0
    private var notifyAttempt = 0

    /**
     * Defaults to true when the preference has never been written.
     */
    fun isAutoReconnectEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_RECONNECT, true)

    fun setAutoReconnectEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_RECONNECT, enabled).apply()
    }
    /**
     * True only for sessions started by maybeAutoConnect, whose GATT uses autoConnect = true;
     * connect, disconnect and a non-auto drop clear it.
     */
    @Volatile private var autoSession = false

    /**
     * Counts consecutive auto-session drops that happen before onNotifyReady; e.g. three such
     * drops in a row forget the saved vehicle.
     */
    private var autoConnectFails = 0

    // 只有 onNotifyReady 才算会话握手成功
    @Volatile private var sessionReady = false

    // 串行写队列：所有写入都入队，writerLoop 逐条独占执行
    data class WriteJob(
        val text: String, val chunked: Boolean,
        val raw: ByteArray? = null, val char: BluetoothGattCharacteristic? = null, // raw 非空→写原始字节
        val onDone: ((Boolean) -> Unit)? = null,
    )
    /**
     * UNLIMITED capacity means trySend does not fail for lack of room, so callers never block when
     * queuing.
     */
    private val writeChannel = Channel<WriteJob>(capacity = Channel.UNLIMITED)
    /**
     * The writer coroutine starts when the object is first used and lives as long as scope.
     */
    init { scope.launch { writerLoop() } }
    /**
     * Jobs run strictly one after another: each write waits for its status or a 5 s timeout before
     * the next begins, so two writes never share chunkWriteCb. gatt and the characteristic are
     * read per job, so a job dequeued after closeGatt gets onDone(false) without writing.
     */
    private suspend fun writerLoop() {
        for (job in writeChannel) {
            val g = gatt; val c = job.char ?: writeCharacteristic
            if (g == null || c == null) { job.onDone?.invoke(false); continue }
            val ok = when {
                job.raw != null -> writeBytes(g, c, job.raw)
                job.chunked -> {
                    var sent = 0; var allSent = true
                    // Example: a 40-character text is sent as [0,18), [18,36) and [36,40) with 20
                    // ms gaps after the first two; the first failed chunk ends the job and the
                    // rest is not sent.
                    while (sent < job.text.length) {
                        val end = minOf(sent + WRITE_CHUNK_SIZE, job.text.length)
                        if (!writeChunk(g, c, job.text.substring(sent, end))) { allSent = false; break }
                        sent += WRITE_CHUNK_SIZE
                        if (sent < job.text.length) delay(WRITE_CHUNK_GAP_MS)
                    }
                    allSent
                }
                else -> writeChunk(g, c, job.text)
            }
            // Raw jobs are logged in hex, text jobs by their first 40 characters.
            if (!ok) Log.w(TAG, "写失败: ${job.raw?.let { bytesToHex(it) } ?: job.text.take(40)}")
            job.onDone?.invoke(ok)
        }
    }

    @SuppressLint("MissingPermission")
    internal val gattCallback = object : EvxGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                everConnected = true
                connectAttempt = 0
                // Silence is measured from the moment of connection, not from traffic of an
                // earlier link.
                lastRxUptime = now()
                updateState { it.copy(connected = true, connecting = false, lastError = null) }
                // The MTU is requested only on the first connect after servicesRequested (discovery
                // requested) is reset. If the request cannot be issued, discovery starts at once;
                // otherwise onMtuChanged starts it, or the 2.5 s fallback if that never comes.
                if (!servicesRequested) {
                    scope.launch { requestServicesAfterDelay(g) }
                    if (!g.requestMtu(MTU_REQUEST)) { servicesRequested = true; g.discoverServices() }
                } else {
                    // Discovery was already requested for this GATT, so only discovery is
                    // repeated, with no new MTU request.
                    g.discoverServices()
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onGattDisconnected(status)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                scope.launch { selectChannelsAndEnableNotify(g) }
            } else {
                // Only the error is recorded; no retry of discovery is made here.
                updateState { it.copy(lastError = "服务发现失败(status=$status)") }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // A notification without a value is ignored and does not count as received traffic.
            val data = characteristic.value ?: return
            lastRxUptime = now()
            // 在回调线程内顺序处理，保持收包顺序
            runBlocking { handleReceivedData(data) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Status 0 (GATT_SUCCESS) makes the waiting write return true; any other status makes
            // it return false.
            chunkWriteCb?.complete(status)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            descriptorWriteCb?.complete(status)
        }
    }

    /**
     * MutableStateFlow.update retries its compare-and-set, so transform may run more than once
     * under contention and must only compute the new copy.
     */
    internal fun updateState(transform: (EvxBleState) -> EvxBleState) {
        _state.update(transform)
    }

    // ── 扫描 ─────────────────────────────────────────────────────
    @SuppressLint("MissingPermission")
    fun startScan(context: Context) {
        // The application context is stored so that it outlives the calling screen.
        val appCtx = context.applicationContext
        appContext = appCtx
        val adapter = adapter(appCtx) ?: run {
            updateState { it.copy(lastError = "设备不支持蓝牙") }
            return
        }
        if (!adapter.isEnabled) {
            updateState { it.copy(lastError = "请先开启手机蓝牙") }
            return
        }
        // Any previous scan and its callback are stopped before the list is cleared, so old
        // results cannot refill it.
        stopScan()
        foundDevices.clear()
        _devices.value = emptyList()
        val scanner = adapter.bluetoothLeScanner
        val cb = ScanCallbackImpl()
        scannerCallback = cb
        try {
            // No scan filters are given, so every advertisement arrives and name filtering happens
            // in handleScanResult.
            scanner.startScan(emptyList(), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
        } catch (e: Throwable) {
            updateState { it.copy(lastError = "扫描启动失败: ${e.message}") }
            return
        }
        updateState { it.copy(scanning = true, lastError = null) }
        // 扫描窗口到时自动停
        scanJob = scope.launch {
            delay(SCAN_WINDOW_MS)
            stopScan()
        }
    }

    private var scannerCallback: ScanCallback? = null
    private var scanJob: Job? = null

    @SuppressLint("MissingPermission")
    internal fun handleScanResult(result: ScanResult) {
        // Reading the name can throw, for example a SecurityException without Bluetooth
        // permission; such results, and nameless ones, are ignored.
        val name = try {
            result.scanRecord?.deviceName ?: result.device.name
        } catch (e: Throwable) {
            null
        } ?: return
        val low = name.lowercase(Locale.ROOT)
        // Case-insensitive substring match: "EVX_A1" and "xNBy" pass, "Phone" is dropped.
        if (!(low.contains("nb") || low.contains("evx"))) return

        val address = result.device.address

        // Keyed by MAC, so repeated advertisements update one entry while insertion order is kept.
        val prev = foundDevices[address]
        if (prev != null) {
            // 同一设备只刷新 RSSI，不重复插入。
            foundDevices[address] = prev.copy(rssi = result.rssi)
        } else {
            foundDevices[address] = ScanDevice(
                address = address,
                originalName = name,
                displayName = name,
                rssi = result.rssi,
            )
        }
        publishDevices()
    }

    /**
     * Names are re-assigned on every result, so they can move as RSSI changes: a device at -50
     * gets suffix 1 and one at -70 suffix 2, then they swap if the readings swap. originalName is
     * kept unchanged.
     */
    private fun publishDevices() {
        // 按信号强度从强到弱排序后依次编号生成展示名。
        val ordered = foundDevices.values
            .sortedByDescending { it.rssi }
            .mapIndexed { index, device -> device.copy(displayName = "贵州钢铁侠${index + 1}") }
        _devices.value = ordered
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Works when nothing is scanning: the job, adapter and callback are each null-checked, and
        // scanning is only cleared if it was set.
        scanJob?.cancel(); scanJob = null
        val adapter = appContext?.let { adapter(it) }
        val cb = scannerCallback
        // The scanner is only stopped while the adapter is enabled; errors from stopScan are
        // ignored.
        if (adapter != null && cb != null && adapter.isEnabled) {
            try { adapter.bluetoothLeScanner.stopScan(cb) } catch (_: Throwable) {}
        }
        scannerCallback = null
        if (_state.value.scanning) updateState { it.copy(scanning = false) }
    }

    // ── 连接 ─────────────────────────────────────────────────────
    @SuppressLint("MissingPermission")
    fun connect(context: Context, address: String) {
        val appCtx = context.applicationContext
        appContext = appCtx
        val adapter = adapter(appCtx) ?: run {
            updateState { it.copy(lastError = "设备不支持蓝牙") }
            return
        }
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            updateState { it.copy(lastError = "无效设备地址") }
            return
        }
        stopScan() // 连接前强制停扫
        // Any earlier GATT is released first so that gatt only refers to the new connection.
        closeGatt()
        userDisconnect = false
        // Retry counters and session flags start from zero for each user-initiated connection.
        everConnected = false; connectAttempt = 0; notifyAttempt = 0; healPending = false
        autoSession = false; sessionReady = false
        lastDeviceAddress = address
        cancelReconnect()
        // The whole state is replaced rather than copied, so RSSI, MTU, errors and readiness flags
        // from the previous device go back to defaults.
        updateState {
            EvxBleState(
                connecting = true,
                deviceId = address,
                deviceName = device.name ?: device.address,
                displayName = foundDevices[address]?.displayName,
            )
        }
        // autoConnect = false makes a direct attempt; success or failure arrives through
        // onConnectionStateChange.
        gatt = device.connectGatt(appCtx, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /** 用户主动断开：置 userDisconnect 防止触发自动重连，并清掉上次车辆 */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        // userDisconnect is set before anything else so that the resulting STATE_DISCONNECTED
        // skips every retry path in onGattDisconnected.
        userDisconnect = true
        cancelReconnect()
        lastDeviceAddress = null
        autoSession = false
        persistLastAddress(null)
        stopKeepaliveLoops()
        // The commander is asked to send its disconnect message while the link is still up, before
        // disconnectJob runs.
        commander.sendDisconnect()
        // On reconnectJob, so that a connect() within the next second cancels it.
        reconnectJob = scope.launch { disconnectJob() }
    }

    @Volatile internal var userDisconnect = false

    /**
     * Null when the system has no Bluetooth service.
     */
    internal fun adapter(context: Context): BluetoothAdapter? {
        return (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    // ── 记住上次车辆 + 开机自动回连 ─────────────────────────────
    /** 上次连上的车辆 MAC（无则 null） */
    fun savedLastAddress(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_ADDR, null)

    /**
     * Does nothing without appContext; null removes the key, and apply() writes asynchronously.
     */
    private fun persistLastAddress(addr: String?) {
        val ctx = appContext ?: return
        val ed = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        if (addr == null) ed.remove(KEY_LAST_ADDR) else ed.putString(KEY_LAST_ADDR, addr)
        ed.apply()
    }

    /**
     * 开机自动回连上次车辆。true=已启动自动连（autoSession）。
     */
    @SuppressLint("MissingPermission")
    fun maybeAutoConnect(context: Context): Boolean {
        // Returns false without side effects while upgrading, when a GATT exists or a connection
        // is up or pending, when the feature is off, when no address is saved or Bluetooth is off.
        val app = context.applicationContext
        if (upgradeModeFlag) return false  // 升级中不自动连
        if (gatt != null || _state.value.connected || _state.value.connecting) return false
        if (!isAutoReconnectEnabled(app)) return false
        val addr = savedLastAddress(app) ?: return false
        val adapter = adapter(app) ?: return false
        if (!adapter.isEnabled) return false
        appContext = app
        // A saved address that getRemoteDevice rejects is erased so later starts do not retry it.
        val device = runCatching { adapter.getRemoteDevice(addr) }.getOrNull() ?: run {
            persistLastAddress(null); return false   // MAC 失效→清记忆
        }
        userDisconnect = false
        everConnected = false; connectAttempt = 0; notifyAttempt = 0; healPending = false
        autoSession = true; sessionReady = false; autoConnectFails = 0; lastDeviceAddress = addr
        cancelReconnect()
        updateState { EvxBleState(connecting = true, deviceId = addr, deviceName = device.name ?: device.address) }
        // autoConnect = true lets the system wait for the vehicle to come into range and keep
        // reconnecting on this same GATT object.
        gatt = device.connectGatt(app, true, gattCallback, BluetoothDevice.TRANSPORT_LE)
        pushLog("TX", "[开机自动回连上次车辆]")
        return true
    }

    fun isAutoConnectSession(): Boolean = autoSession

    /**
     * Releases the GATT and all per-connection state, and stops the keepalive loops and the exam
     * query; state's connection flags are left for the caller to update.
     */
    internal fun closeGatt() {
        gatt?.let { runCatching { it.close() } }
        gatt = null
        writeCharacteristic = null
        notifyCharacteristic = null
        servicesRequested = false
        chunkWriteCb = null
        // ioChars is guarded because ioCharOf can fill it from other threads.
        synchronized(ioChars) { ioChars.clear() }
        stopKeepaliveLoops()
        stopExamQuery()
    }

    // 选 FFF0 服务（否则首个服务），写特征优先 FFF2、通知特征优先 FFF1，再开启 notify/indicate
    @SuppressLint("MissingPermission")
    internal suspend fun selectChannelsAndEnableNotify(g: BluetoothGatt) {
        // A GATT without a service list ends selection silently.
        val services = g.services ?: return
        // The match is a substring test on the upper-cased UUID; if no UUID contains FFF0 the
        // first service is used.
        val chosen = services.firstOrNull { it.uuid.toString().uppercase(Locale.ROOT).contains("FFF0") }
            ?: services.firstOrNull()
            ?: run {
                updateState { it.copy(lastError = "未找到服务") }
                return
            }
        var writeChar: BluetoothGattCharacteristic? = null
        var notifyChar: BluetoothGattCharacteristic? = null
        for (c in chosen.characteristics) {
            val cu = c.uuid.toString().uppercase(Locale.ROOT)
            val props = c.properties
            // 0x0C is PROPERTY_WRITE_NO_RESPONSE | PROPERTY_WRITE, 0x30 is PROPERTY_NOTIFY |
            // PROPERTY_INDICATE. The first match is kept unless a later one contains FFF2 or FFF1;
            // e.g. writable chars AAAA then FFF2 end with FFF2, while AAAA then BBBB keep AAAA.
            if ((props and 0x0C) != 0 && (writeChar == null || cu.contains("FFF2"))) writeChar = c
            if ((props and 0x30) != 0 && (notifyChar == null || cu.contains("FFF1"))) notifyChar = c
        }
        writeCharacteristic = writeChar
        notifyCharacteristic = notifyChar
        updateState {
            it.copy(
                serviceUuid = chosen.uuid.toString(),
                writeCharUuid = writeChar?.uuid?.toString(),
                notifyCharUuid = notifyChar?.uuid?.toString(),
                writeReady = writeChar != null,
            )
        }
        // Without a write characteristic the session stops here; notifications are not enabled and
        // onNotifyReady is never reached.
        if (writeChar == null) {
            updateState { it.copy(lastError = "未找到可写特征") }
            return
        }
        notifyAttempt = 0
        while (true) {
            if (notifyAttempt >= NOTIFY_MAX_RETRY) {
                updateState { it.copy(lastError = "开启通知失败") }
                return
            }
            // No notify characteristic means there is nothing to subscribe to, so the session is
            // declared ready straight away.
            val nc = notifyCharacteristic ?: run { onNotifyReady(); return }
            val indicate = (nc.properties and 0x20) != 0
            g.setCharacteristicNotification(nc, true)
            // The slot is installed before writeDescriptor so that an early onDescriptorWrite
            // cannot be missed.
            val d = CompletableDeferred<Int>()
            descriptorWriteCb = d
            val desc = nc.getDescriptor(UUID.fromString(CCC_DESCRIPTOR_UUID))
            // Without a CCC descriptor the peripheral has nothing to configure, so the session is
            // declared ready.
            if (desc == null) {
                descriptorWriteCb = null
                onNotifyReady()
                return
            }
            // Indication is preferred when the characteristic supports it, otherwise notification.
            desc.value = if (indicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            val enqueued = runCatching { g.writeDescriptor(desc) }.getOrDefault(false)
            // null when the write could not be queued or no callback came within 3 s; both count
            // as failures.
            val status = if (enqueued) withTimeoutOrNull(3000L) { d.await() } else null
            descriptorWriteCb = null
            if (status == 0) {
                onNotifyReady()
                return
            }
            notifyAttempt++
            Log.w(TAG, "enableNotify 失败(status=$status)，第 $notifyAttempt 次重试")
            // Trace: failures wait 1 s, 2 s and 3 s; after the third wait notifyAttempt is 3 and
            // the loop reports "开启通知失败".
            delay(notifyAttempt * 1000L)
        }
    }

    /**
     * The address is saved and autoConnectFails cleared only here, once notifications work, so an
     * address that never completes setup is not remembered by this path.
     */
    private fun onNotifyReady() {
        sessionReady = true
        autoConnectFails = 0
        lastDeviceAddress?.let { persistLastAddress(it) }
        updateState { it.copy(connecting = false, notifyReady = true, reconnectAttempts = 0, lastError = null) }
        startKeepaliveLoops()
        commander.connectHandshake()
        startExamQuery()
    }

    @SuppressLint("MissingPermission")
    internal fun onGattDisconnected(status: Int) {
        // Auto-session branch: the GATT object is kept so the system's autoConnect keeps trying;
        // only per-session state is reset and the UI shows connecting.
        if (autoSession && !userDisconnect && !upgradeModeFlag) {
            // 自动回连会话：保留 autoConnect 的 GATT，由系统继续回连
            stopKeepaliveLoops()
            parser.reset()
            commander.stopJoystickStream()
            stopExamQuery()
            servicesRequested = false
            notifyAttempt = 0
            connectAttempt = 0
            healPending = false
            chunkWriteCb = null
            synchronized(ioChars) { ioChars.clear() }
            // A session that reached onNotifyReady resets the count; each drop before that adds
            // one, so drops at 1, 2, 3 reach AUTO_CONNECT_MAX_FAIL.
            if (sessionReady) autoConnectFails = 0 else autoConnectFails++
            sessionReady = false
            updateState { it.copy(connected = false, notifyReady = false, writeReady = false, connecting = true) }
            // After three handshake-less drops the GATT is torn down, the auto session ends and
            // the saved address is forgotten.
            if (autoConnectFails >= AUTO_CONNECT_MAX_FAIL) {
                autoConnectFails = 0
                val g = gatt
                runCatching { g?.disconnect() }
                runCatching { g?.close() }
                closeGatt()
                autoSession = false
                persistLastAddress(null)
                updateState { it.copy(connecting = false, lastError = "自动回连失败") }
                pushLog("RX", "[自动回连失败，已清除记忆车辆]")
            }
            return
        }
        runCatching { gatt?.close() }
        // Captured before the state update below clears connected.
        val wasConnected = _state.value.connected
        closeGatt()
        stopKeepaliveLoops()
        parser.reset()
        commander.stopJoystickStream()
        updateState { it.copy(connected = false, connecting = false, notifyReady = false, writeReady = false) }
        autoSession = false
        // A user disconnect or upgrade mode ends handling here with everything closed and no
        // retry.
        if (userDisconnect) return
        if (upgradeModeFlag) return
        // First connection never came up: retries wait 1 s, 2 s, then 3 s; a fourth failure
        // reports "连接失败" and stops.
        if (!everConnected) {
            if (connectAttempt < CONNECT_MAX_RETRY) {
                connectAttempt++
                val delayMs = connectAttempt * 1000L
                Log.w(TAG, "连接失败(status=$status)，${delayMs}ms 后第 $connectAttempt 次重试")
                updateState { it.copy(connecting = true, lastError = "连接失败，${delayMs}ms 后重试") }
                // On reconnectJob, so that connect() or disconnect() during the wait cancels it.
                reconnectJob = scope.launch {
                    delay(delayMs)
                    retryConnect()
                }
            } else {
                updateState { it.copy(connecting = false, lastError = "连接失败") }
            }
            return
        }
        // A link existed: reconnect if it was up, a reconnect round is already counting, or the
        // drop had a non-zero status; a clean status-0 drop with none of these does nothing.
        if (wasConnected || _state.value.reconnectAttempts > 0 || status != 0) {
            scheduleAutoReconnect()
        }
    }

    @SuppressLint("MissingPermission")
    internal fun retryConnect() {
        // Returns silently when the address, context, adapter or device is missing, leaving state
        // as it was.
        val addr = lastDeviceAddress ?: return
        val ctx = appContext ?: return
        val adapter = adapter(ctx) ?: return
        val device = runCatching { adapter.getRemoteDevice(addr) }.getOrNull() ?: return
        updateState { it.copy(connecting = true) }
        gatt = device.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Any pending reconnect job is cancelled first, so at most one reconnect job is pending at a
     * time.
     */
    private fun scheduleAutoReconnect() {
        cancelReconnect()
        val addr = lastDeviceAddress ?: return
        if (_state.value.reconnectAttempts >= RECONNECT_MAX) {
            updateState { it.copy(connecting = false, lastError = "自动重连失败") }
            return
        }
        reconnectJob = scope.launch {
            updateState { it.copy(connecting = true) }
            // autoReconnect waits 3 s and raises reconnectAttempts, which is capped at RECONNECT_MAX
            // (5) and reset in onNotifyReady.
            autoReconnect(addr)
        }
    }

    /**
     * Cancelling also stops a pending retryConnect or disconnectJob, since both are stored in
     * reconnectJob.
     */
    private fun cancelReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
    }

    // ── keepalive ──────────────────────────────────────────────
    @Volatile internal var lastRxUptime = 0L
    /**
     * Set by connect and maybeAutoConnect, cleared by disconnect; persisted only from
     * onNotifyReady.
     */
    private var lastDeviceAddress: String? = null
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null
    private var rssiJob: Job? = null
    private var rxMonitorJob: Job? = null

    @SuppressLint("MissingPermission")
    private fun startKeepaliveLoops() {
        stopKeepaliveLoops()
        heartbeatJob = scope.launch {
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)
                commander.heartbeat()
            }
        }
        rssiJob = scope.launch {
            while (true) {
                delay(RSSI_INTERVAL_MS)
                // Errors from readRemoteRssi are swallowed so the loop keeps running.
                runCatching { gatt?.readRemoteRssi() }
            }
        }
        // After 15 s of silence $M is sent again; if the next check is still silent, it reconnects.
        rxMonitorJob = scope.launch { keepaliveLoop(this) }
    }

    private fun stopKeepaliveLoops() {
        heartbeatJob?.cancel(); heartbeatJob = null
        rssiJob?.cancel(); rssiJob = null
        rxMonitorJob?.cancel(); rxMonitorJob = null
    }

    @SuppressLint("MissingPermission")
    internal fun triggerReconnect() {
        if (autoSession) {
            stopKeepaliveLoops()
            parser.reset()
            commander.stopJoystickStream()
            updateState { it.copy(lastError = "接收超时，正在重连") }
            runCatching { gatt?.disconnect() }
            return
        }
        // Otherwise the GATT is fully torn down here and a reconnect round is scheduled directly.
        val g = gatt
        runCatching { g?.disconnect() }
        runCatching { g?.close() }
        closeGatt()
        stopKeepaliveLoops()
        updateState { it.copy(connected = false, notifyReady = false, writeReady = false, lastError = "接收超时，正在重连") }
        scheduleAutoReconnect()
    }

    internal suspend fun handleReceivedData(data: ByteArray) {
        val rawListener = rawRxListener
        // Both the flag and a listener are needed; raw bytes then skip the parser, frames and
        // packets.
        if (upgradeModeFlag && rawListener != null) {
            pushLog("RX", bytesToHex(data))
            rawListener(data)
            updateState { it.copy(lastRxElapsedMs = 0) }
            return
        }
        healPending = false
        // feed returns a list, so one notification can yield no frame or several, each handled in
        // order.
        val parsed = parser.feed(data)
        for (f in parsed) {
            pushLog("RX", f)
            _frames.tryEmit(f)
            val packet = EvxPacketDecoder.decode(f)
            _packets.tryEmit(packet)
            handlePacket(packet, f)
        }
        // 0 marks that data has just arrived.
        updateState { it.copy(lastRxElapsedMs = 0) }
    }

    private fun handlePacket(packet: EvxPacket, frame: String) {
        when (packet) {
            is EvxPacket.JoyConfig -> {
                commander.sendJoyReply(if (packet.valid) "DATAYES" else "DATANO")
                // 同帧附带电量段时单独解码再发一次
                if (frame.contains("batt.")) {
                    // Decodes the frame again from the first "batt." onward and publishes that as
                    // a second packet.
                    _packets.tryEmit(EvxPacketDecoder.decode(frame.substring(frame.indexOf("batt."))))
                }
            }
            is EvxPacket.AtResponse -> setWaitingForAt(false)
            is EvxPacket.V4K -> lastV4K = packet
            is EvxPacket.Exam -> onExamPacket(packet)
            else -> Unit
        }
    }

    internal fun now(): Long = SystemClock.elapsedRealtime()

    /**
     * Example: lastRxUptime 100_000 and now 112_000 give 12_000; before any receive it returns -1.
     */
    internal fun elapsedSinceRx(): Long = if (lastRxUptime == 0L) -1 else now() - lastRxUptime
    /**
     * The flag and the parser's AT mode are always changed together here.
     */
    internal fun setWaitingForAt(w: Boolean) { waitingForAt = w; parser.setAtResponseMode(w) }
    internal fun isWaitingForAt() = waitingForAt
    /**
     * tryEmit drops the line if the buffer is full of unconsumed lines; uptimeMs is
     * elapsedRealtime.
     */
    internal fun pushLog(dir: String, text: String) { _log.tryEmit(LogLine(dir, now(), text)) }

    // ── 考试状态 ─────────────────────────────────────────────────
    private var examQueryJob: Job? = null
    /**
     * Cleared when a non-ack exam packet answers the query, or by stopExamQuery.
     */
    @Volatile internal var examQueryPending = false   // 有在途考试查询
    private val _examState = MutableStateFlow(ExamState.UNKNOWN)
    val examState: StateFlow<ExamState> = _examState

    /**
     * An ack answers a set command: value 1 marks PASS and the local cache for the device is
     * removed; otherwise the packet answers a query and its value decides PASS or FAIL.
     */
    private fun onExamPacket(p: EvxPacket.Exam) {
        if (p.ack) {
            if (p.value == 1) _examState.value = ExamState.PASS
            // 设置已被确认，清掉本地缓存
            val deviceId = _state.value.deviceId ?: return
            appContext?.getSharedPreferences(EXAM_PREFS, Context.MODE_PRIVATE)?.edit()?.remove(deviceId)?.apply()
        } else {
            examQueryPending = false
            _examState.value = if (p.value == 1) ExamState.PASS else ExamState.FAIL
        }
    }

    /**
     * Each handshake starts from UNKNOWN, so the UI does not show a result from a previous
     * vehicle.
     */
    private fun startExamQuery() {
        examQueryJob?.cancel()
        _examState.value = ExamState.UNKNOWN
        examQueryPending = true
        // The query goes out 1.5 s after the handshake; 2 s later a locally cached pass is sent to
        // the device again.
        examQueryJob = scope.launch { runExamQuery() }
    }

    // 本地缓存记过「已通过」时，重新下发给设备
    internal fun flushExamCache() {
        // The cache stores 1 under the MAC for a pass; a missing key reads as 0 and nothing is
        // sent.
        val mac = _state.value.deviceId ?: return
        val s = _state.value
        val cached = appContext?.getSharedPreferences(EXAM_PREFS, Context.MODE_PRIVATE)?.getInt(mac, 0) == 1
        if (cached && s.connected && s.writeReady) commander.sendExamSet(1)
    }

    /**
     * Called from closeGatt and auto-session drops, so the exam state returns to UNKNOWN whenever
     * a link ends.
     */
    private fun stopExamQuery() {
        examQueryJob?.cancel(); examQueryJob = null; examQueryPending = false
        _examState.value = ExamState.UNKNOWN
    }

    /**
     * The pass is cached before sending, so if the vehicle is offline the cache can be sent after
     * a later handshake; it stays until an ack removes it.
     */
    fun reportExamPassed(context: Context) {
        _examState.value = ExamState.PASS
        val mac = _state.value.deviceId ?: return
        context.getSharedPreferences(EXAM_PREFS, Context.MODE_PRIVATE).edit().putInt(mac, 1).apply()
        val s = _state.value
        if (s.connected && s.writeReady) commander.sendExamSet(1)
    }

    enum class ExamState { UNKNOWN, FAIL, PASS }

    // ── 模式联动状态 ──
    internal fun currentTabFlowUpdate(tab: Int) { updateState { it.copy(currentTab = tab) } }
    internal fun phoneControlUpdate(on: Boolean) { updateState { it.copy(phoneControl = on) } }
    /**
     * update() makes the increment atomic when several threads count at once.
     */
    internal fun heartbeatCountIncrement() { updateState { it.copy(heartbeatCount = it.heartbeatCount + 1) } }

    // ── 写入 ─────────────────────────────────────────────────────
    @SuppressLint("MissingPermission")
    private suspend fun writeChunk(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: String): Boolean {
        val d = CompletableDeferred<Int>()
        chunkWriteCb = d
        c.value = s.toByteArray(Charsets.US_ASCII)
        // Refused or throwing writes return false at once and clear the slot, so no late callback
        // is awaited.
        val enqueued = runCatching { g.writeCharacteristic(c) }.getOrDefault(false)
        if (!enqueued) {
            chunkWriteCb = null
            return false
        }
        // No status within 5 s gives null and so false; only status 0 returns true.
        val status = withTimeoutOrNull(5000L) { d.await() }
        chunkWriteCb = null
        return status == 0
    }

    @SuppressLint("MissingPermission")
    private suspend fun writeBytes(g: BluetoothGatt, c: BluetoothGattCharacteristic, data: ByteArray): Boolean {
        val d = CompletableDeferred<Int>()
        chunkWriteCb = d
        c.value = data
        val enqueued = runCatching { g.writeCharacteristic(c) }.getOrDefault(false)
        if (!enqueued) {
            chunkWriteCb = null
            return false
        }
        val status = withTimeoutOrNull(5000L) { d.await() }
        chunkWriteCb = null
        return status == 0
    }

    /**
     * When not connected and write-ready, nothing is logged or queued and onDone is never called;
     * TX is logged at queue time, not when the write completes.
     */
    internal fun enqueueWrite(text: String, chunked: Boolean = true, onDone: ((Boolean) -> Unit)? = null): Boolean {
        val s = _state.value
        if (s.connected && s.writeReady) {
            pushLog("TX", text)
            writeChannel.trySend(WriteJob(text, chunked, onDone = onDone))
            return true
        }
        return false
    }

    internal fun enqueueRawWrite(data: ByteArray, onDone: ((Boolean) -> Unit)? = null): Boolean =
        enqueueRawInternal(data, null, bytesToHex(data), onDone)

    /**
     * Writes one byte, 0x01 for high and 0x00 for low, to the F000 characteristic named by suffix;
     * a missing characteristic fails before queuing.
     */
    internal fun enqueueIoWrite(suffix: String, high: Boolean, onDone: ((Boolean) -> Unit)? = null): Boolean {
        val c = ioCharOf(suffix) ?: run {
            pushLog("TX", "[IO 写失败：未找到 F000/$suffix 特征]")
            Log.w(TAG, "ioChar $suffix not found")
            return false
        }
        return enqueueRawInternal(byteArrayOf(if (high) 1 else 0), c, "[IO $suffix=${if (high) "01" else "00"}]", onDone)
    }

    /**
     * A null characteristic makes writerLoop use writeCharacteristic; the empty text is unused
     * because raw is set.
     */
    private fun enqueueRawInternal(
        data: ByteArray,
        characteristic: BluetoothGattCharacteristic?,
        label: String,
        onDone: ((Boolean) -> Unit)?,
    ): Boolean {
        val s = _state.value
        if (s.connected && s.writeReady) {
            pushLog("TX", label)
            writeChannel.trySend(WriteJob("", false, data, characteristic, onDone))
            return true
        }
        return false
    }

    // 在 F000 服务中查找 F001/F002 特征并缓存
    private fun ioCharOf(suffix: String): BluetoothGattCharacteristic? {
        val key = suffix.uppercase(Locale.ROOT)
        synchronized(ioChars) { ioChars[key]?.let { return it } }
        val g = gatt ?: return null
        for (svc in g.services ?: emptyList()) {
            if (svc.uuid.toString().uppercase(Locale.ROOT).contains("F000")) {
                for (c in svc.characteristics) {
                    val cu = c.uuid.toString().uppercase(Locale.ROOT)
                    if (cu.contains("F001")) synchronized(ioChars) { ioChars["F001"] = c }
                    if (cu.contains("F002")) synchronized(ioChars) { ioChars["F002"] = c }
                }
            }
        }
        return synchronized(ioChars) { ioChars[key] }
    }

    /**
     * Suspends until the queued write finishes; resumes with false at once when nothing was
     * queued, and isActive stops a resume after cancellation.
     */
    internal suspend fun writeRawAwait(data: ByteArray): Boolean = suspendCancellableCoroutine { cont ->
        val queued = enqueueRawWrite(data) { ok -> if (cont.isActive) cont.resume(ok) }
        if (!queued) cont.resume(false)
    }

    internal suspend fun writeIoAwait(suffix: String, high: Boolean): Boolean = suspendCancellableCoroutine { cont ->
        val queued = enqueueIoWrite(suffix, high) { ok -> if (cont.isActive) cont.resume(ok) }
        if (!queued) cont.resume(false)
    }

    /**
     * Example: bytes 0x01 and 0xAB give "01 AB".
     */
    internal fun bytesToHex(b: ByteArray): String =
        buildString { for (x in b) append("%02X ".format(x)) }.trim()
}
