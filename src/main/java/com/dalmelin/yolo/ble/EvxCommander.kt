/*
 * Turns app actions into text commands for a BLE device and queues them through
 * EvxBleManager.enqueueWrite; most methods return whether the write was queued. The handshake,
 * page-subscription and joystick-stream loops run as coroutines on ble.scope, and enqueueAwait
 * suspends them until the write callback reports a result. sendJoyC and the joystick stream share
 * cWriteBusyTs and lastDrive, so a tick waits for the previous $C write. The handshake must
 * succeed before the page subscription is sent, and phone control queues P1 before the stream
 * starts.
 */
package com.dalmelin.yolo.ble

import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.math.floor
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 业务命令层。基于 EvxBleManager 提供强类型命令方法：
 * 握手、页面订阅、$C 摇杆（节流 + 写忙门控）、标定、电池、压力、结构化数值命令、原始命令。
 */
class EvxCommander(private val ble: EvxBleManager) {

    /**
     * One joystick sample; speed is sent as 0 when it is null or outside (0, 9], and it is left
     * out entirely when ctrl is CTRL_THROTTLE.
     */
    data class JoyFrame(val up: Int, val down: Int, val left: Int, val right: Int, val ctrl: Int, val drive: Int, val speed: Double?)

    /**
     * Each start replaces this job, so this instance runs only one stream loop at a time.
     */
    private var streamJob: Job? = null
    /**
     * The neutral frames sent by stop, suspend and activation reuse this value, so they never
     * change the drive setting.
     */
    private var lastDrive: Int = 0
    /** 最近一次写 $C 的时刻；0 = 可立即写 */
    private val cWriteBusyTs = AtomicLong(0L)

    private fun now(): Long = SystemClock.elapsedRealtime()

    /**
     * Resumes with the write callback's result; a write that cannot be queued resumes with false
     * at once, and the isActive check skips resuming after cancellation.
     */
    private suspend fun enqueueAwait(text: String, chunked: Boolean = true): Boolean =
        suspendCancellableCoroutine { cont -> val queued = ble.enqueueWrite(text, chunked) { if (cont.isActive) cont.resume(it) } ; if (!queued) cont.resume(false) }

    // ---- 连接 / 握手 ----

    /** 握手：发 CONNECTED\r\n，失败 1000ms 后重试，最多 15 次；成功后等 1500ms 再发页面订阅。 */
    fun connectHandshake() {
        ble.scope.launch {
            var retry = 0; var ok = false
            // Makes at most HANDSHAKE_MAX_RETRY (15) attempts with a 1000 ms delay after each
            // failure, including the last one.
            while (retry < HANDSHAKE_MAX_RETRY) { ok = enqueueAwait("CONNECTED\r\n"); if (ok) break
                retry++; delay(1000L) }
            // If every attempt fails, it stops quietly and never sends the page subscription.
            if (!ok) return@launch
            delay(1500L)
            // The tab is read after the 1500 ms wait, so a tab change during that wait is the one
            // subscribed.
            sendPageSubscription(ble.state.value.currentTab)
        }
    }

    /** $M,tab,#\r\n，失败 1000ms 后重试，最多发 5 次。 */
    fun sendPageSubscription(tab: Int) {
        // The tab is recorded before any send, so state shows it even if all five attempts fail.
        ble.currentTabFlowUpdate(tab)   // 立即更新当前页
        ble.scope.launch {
            val cmd = "\$M,$tab,#\r\n"
            // Returns on the first success; if all attempts fail, no error is reported.
            for (i in 0 until PAGE_SUB_MAX_RETRY) { if (enqueueAwait(cmd)) return@launch; delay(1000L) }
        }
    }

    /** 心跳：写 HEARTBEAT\r\n，入队成功后计数加一 */
    fun heartbeat(): Boolean {
        val ok = ble.enqueueWrite("HEARTBEAT\r\n", chunked = true)
        // This counts heartbeats that were queued, not writes the device confirmed.
        if (ok) ble.heartbeatCountIncrement()
        return ok
    }

    fun sendFwArm(on: Boolean): Boolean = ble.enqueueWrite("${if (on) "FWARM=1" else "FWARM=0"}\r\n", chunked = true)
    fun sendDisconnect() { ble.enqueueWrite("DISCONN\r\n") }

    // ---- P 模式 / 摇杆 ----

    /** 手机控制：P1\r\n + 100ms $C 流；关闭：停流 + $C 0,0,0,0,1 + P0\r\n。 */
    fun setPhoneControl(on: Boolean, frameProvider: (() -> JoyFrame?)? = null) {
        ble.phoneControlUpdate(on)
        // With no provider, the stream sends only its activation frame, because every tick gets
        // null.
        if (on) { ble.enqueueWrite("P1\r\n"); startJoystickStream(frameProvider ?: { null }) }
        else { stopJoystickStream(); sendJoyC(0, 0, 0, 0, 1, lastDrive, 0.0); ble.enqueueWrite("P0\r\n") }
    }

    /**
     * 发送 $C 命令，以 \r\n 结尾。
     * ctrl==CTRL_THROTTLE 时不带速度字段；速度不在 (0, 9] 内按 0 发送。
     */
    fun sendJoyC(up: Int, down: Int, left: Int, right: Int, ctrl: Int, drive: Int, speed: Double? = null) {
        lastDrive = drive
        // Example: speed 9.5 becomes 0.0 and is written as "0"; speed 2.5 stays "2.5".
        val safeSpeed = if (speed != null && speed > 0.0 && speed <= 9.0) speed else 0.0
        // Example: sendJoyC(1,0,0,0,1,3,2.5) produces "$C,1,0,0,0,1,3,2.5,#".
        val cmd = if (ctrl == CTRL_THROTTLE) "\$C,$up,$down,$left,$right,$ctrl,$drive,#"
                  else "\$C,$up,$down,$left,$right,$ctrl,$drive,${fmtNum(safeSpeed)},#"
        // 标记 $C 写忙；写完成回调或入队失败时清零
        cWriteBusyTs.set(now())
        // The frame is written unchunked, as a single write.
        val queued = ble.enqueueWrite("$cmd\r\n", chunked = false) { cWriteBusyTs.set(0L) }
        if (!queued) cWriteBusyTs.set(0L)
    }

    /**
     * 摇杆流：每 100ms 取一帧发送；上次 $C 未完成且不足 500ms 时跳过。
     */
    fun startJoystickStream(frameProvider: () -> JoyFrame?) {
        // Cancels any earlier loop first, so a second call does not leave two streams sending.
        stopJoystickStream()
        sendJoyC(0, 0, 0, 0, 1, lastDrive, 0.0)   // 激活
        streamJob = ble.scope.launch {
            while (isActive) {
                delay(JOY_INTERVAL_MS)
                val busyAt = cWriteBusyTs.get()   // 写完成回调清零
                // Example: if busyAt was set 300 ms ago and not yet cleared, the tick is skipped;
                // after 500 ms it sends anyway, so a lost callback stalls the stream for at most
                // about 500 ms.
                val free = busyAt == 0L || now() - busyAt >= 500
                // A skipped tick drops its frame instead of sending it later.
                if (free) { frameProvider()?.let { f -> sendJoyC(f.up, f.down, f.left, f.right, f.ctrl, f.drive, f.speed) } }
            }
        }
    }

    fun stopJoystickStream() { streamJob?.cancel(); streamJob = null }
    /**
     * Sends a neutral frame but, unlike turning phone control off, sends no P0 and leaves
     * phoneControl unchanged.
     */
    fun suspendControl() { stopJoystickStream(); sendJoyC(0, 0, 0, 0, 1, lastDrive, 0.0) }
    /**
     * Repeats the full handshake and page subscription; it does not restart the joystick stream.
     */
    fun resumeControl() { connectHandshake() }

    // ---- 标定 ----

    /** SETMAX 用 `.` 分隔、结尾 `#`、chunked 写。 */
    fun sendCalibration(scMax: Int, ylMax: Int, scMin: Int, ylMin: Int, scCenter: Int, ylCenter: Int, dirThreshold: Int): Boolean {
        val cmd = "SETMAX.SCMAX:$scMax.YLMAX:$ylMax.SCMIN:$scMin.YLMIN:$ylMin.SCCENTER:$scCenter.YLCENTER:$ylCenter.DIRTHRESH:$dirThreshold#"
        return ble.enqueueWrite(cmd, chunked = true)
    }

    /** setbatt：type= series= maxV= minV= maxA=，末尾 \r\n，chunked。 */
    fun sendBatterySettings(type: Int, series: Int, maxV: Double, minV: Double, maxA: Double): Boolean {
        val cmd = "setbatt.type=$type.series=$series.maxV=${fmtNum(maxV)}.minV=${fmtNum(minV)}.maxA=${fmtNum(maxA)}#"
        return ble.enqueueWrite("$cmd\r\n", chunked = true)
    }

    /** SETPRESS.fp=.rp=.pr=.over\\r\\n。 */
    fun sendPressSettings(front: Int, rear: Int, reverse: Boolean): Boolean =
        ble.enqueueWrite("SETPRESS.fp=$front.rp=$rear.pr=${if (reverse) 1 else 0}.over\r\n")

    fun sendPairing(): Boolean = ble.enqueueWrite("PAIRING_START\r\n")

    // ---- 结构化数值命令（范围校验失败返回 false） ----

    fun sendVmax(c: Int): Boolean { if (c !in 5..70) return false; return ble.enqueueWrite("\$VMAX,$c,#\r\n") }
    fun sendVspd(c: Int): Boolean { if (c !in 10..80) return false; return ble.enqueueWrite("\$VSPD,$c,#\r\n") }
    /**
     * Accepts only the listed values, so 1 and 7 are rejected.
     */
    fun sendSetD8(k: Int): Boolean { if (k !in listOf(0, 2, 3, 4, 5, 6)) return false; return ble.enqueueWrite("SETD8.$k#\r\n", chunked = false) }
    /** $RMP,bhi1,bhi2,#，均在 1.0–7.0 之间。 */
    fun sendRamp(bhi1Sec: Double, bhi2Sec: Double): Boolean {
        // Both bounds are inclusive; fmt1 always writes one decimal with a dot, for example 3.0
        // becomes "3.0".
        if (bhi1Sec < 1.0 || bhi1Sec > 7.0 || bhi2Sec < 1.0 || bhi2Sec > 7.0) return false
        return ble.enqueueWrite("\$RMP,${fmt1(bhi1Sec)},${fmt1(bhi2Sec)},#\r\n") }
    /**
     * 控制板轴校准。
     * GET: $EXAM,GET,#
     * SET: $EXAM,SET,v,#  (v 仅 0 或 1)
     */
    fun sendExamGet(): Boolean = ble.enqueueWrite("\$EXAM,GET,#\r\n", chunked = false)
    fun sendExamSet(v: Int): Boolean {
        if (v != 0 && v != 1) return false
        return ble.enqueueWrite("\$EXAM,SET,$v,#\r\n", chunked = false)
    }

    /** 通用 `SET<type>=<value>\r\n` 数值参数，本方法只发指令。 */
    fun sendSettingCommand(type: String, value: Int): Boolean =
        ble.enqueueWrite("SET$type=$value\r\n")

    // ---- 透传 ----

    /** AT 命令：先置 waitingForAt，入队失败则复位。 */
    fun sendAtCommand(cmd: String): Boolean {
        // The flag is set before queuing and is cleared here only when queuing fails.
        ble.setWaitingForAt(true)
        val ok = ble.enqueueWrite("$cmd\r\n")
        if (!ok) ble.setWaitingForAt(false)
        return ok
    }

    fun sendRaw(cmd: String): Boolean {
        // The prefix check ignores case, so "at+x" also goes through sendAtCommand.
        if (cmd.startsWith("AT", ignoreCase = true)) return sendAtCommand(cmd)
        return ble.enqueueWrite("$cmd\r\n", chunked = true)
    }

    fun sendJoyReply(reply: String) { ble.enqueueWrite("$reply\r\n", chunked = false) }

    /**
     * Whole numbers are written without ".0", for example 42.0 becomes "42" and 3.7 stays "3.7";
     * infinity and NaN fall through to toString.
     */
    private fun fmtNum(d: Double) = if (d == floor(d) && !d.isInfinite()) d.toLong().toString() else d.toString()
    private fun fmt1(d: Double) = String.format(Locale.US, "%.1f", d)

    companion object {
        // This is the delay between ticks, so the real period also includes the time the tick
        // takes.
        const val JOY_INTERVAL_MS = 100L
        private const val HANDSHAKE_MAX_RETRY = 15
        private const val PAGE_SUB_MAX_RETRY = 5
        const val CTRL_REMOTE = 1
        const val CTRL_THROTTLE = 2
    }
}
