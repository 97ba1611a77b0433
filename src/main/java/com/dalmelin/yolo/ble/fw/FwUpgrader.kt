/*
 * Runs a firmware upgrade over the BLE link and reports progress through Phase callbacks. upgrade
 * computes the image CRC, switches the BLE manager into upgrade mode and routes raw incoming bytes
 * into the unbounded rx channel. It then walks bootloader entry, the size+CRC handshake, 128-byte
 * block transfer with single-byte ACK/NAK, and the CRC result line. The rx channel is the shared
 * state: onRaw fills it, and readByte and expectLine drain it. lastError and onLog are reset on
 * each upgrade call.
 */
package com.dalmelin.yolo.ble.fw

import android.util.Log
import com.dalmelin.yolo.ble.EvxBleManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * 车身固件升级流程：发 FWIAP → 等引导器宣布 MBL,READY →
 * 发尺寸+CRC → 128B 块 + 单字节 ACK(0x06)/NAK(0x15) → 等 CRC 核验 →
 * 车端自动复位进新固件（无需第二次 FWIAP）。
 */
class FwUpgrader(private val ble: EvxBleManager) {

    /**
     * upgrade emits Handshake right before Get, and Erase right before Write(0, total), with no
     * device step between them; Write carries the bytes acknowledged so far and the image size.
     */
    sealed class Phase {
        object EnterBootloader : Phase()
        object Handshake : Phase()
        object Get : Phase()
        object Erase : Phase()
        data class Write(val sent: Int, val total: Int) : Phase()
        object Finalize : Phase()
        object Verify : Phase()
    }

    companion object {
        const val BLK = 128
        /**
         * 61440 = 60 × 1024; upgrade's require rejects larger images before any BLE traffic.
         */
        const val MAX_IMAGE = 61440 // 60KB
        const val TAG = "FwUpgrader"
        private const val READY_TIMEOUT_MS = 8000L   // 等 MBL,READY
        private const val LINE_TIMEOUT_MS = 4000L    // 等 MBL,OK / CRCOK
        private const val CHUNK_TIMEOUT_MS = 6000L   // 单块等应答的超时
        private const val VERIFY_TIMEOUT_MS = 10000L  // 等新固件起来
        /**
         * Only the per-block retry uses RETRY; enterMbl uses its own literal 3.
         */
        private const val RETRY = 3
        private const val BLK_ACK = 0x06
        private const val BLK_NAK = 0x15
    }

    /**
     * Replaced by the logSink of each upgrade call and never restored, so later logs still reach
     * the last sink.
     */
    private var onLog: (String) -> Unit = { Log.d(TAG, it) }
    /**
     * Unlimited capacity means trySend in onRaw never fails for lack of room; bytes nobody reads
     * stay queued until clearRx or the next read.
     */
    private val rx = Channel<Byte>(Channel.UNLIMITED)
    var lastError: String? = null
        private set

    /** 把收到的原始字节逐个放入 rx 队列。 */
    private fun onRaw(data: ByteArray) {
        for (b in data) rx.trySend(b)
    }

    private fun log(s: String) { Log.d(TAG, s); onLog(s) }
    private fun fail(msg: String): Boolean { lastError = msg; log("✗ $msg"); return false }

    private fun clearRx() { while (rx.tryReceive().getOrNull() != null) {} }

    /**
     * Yields 0..255, or -1 on timeout; the mask keeps high bytes positive, e.g. byte 0x95 (-107)
     * becomes 149, so it can be compared with BLK_ACK.
     */
    private suspend fun readByte(timeoutMs: Long): Int =
        withTimeoutOrNull(timeoutMs) { rx.receive() }?.toInt()?.and(0xFF) ?: -1

    /** 读一行（\n 终止，去掉尾部 \r，最多缓存 96 字符），读到以 [prefix] 开头的行 → 返回该行；超时/断流 → null。 */
    private suspend fun expectLine(prefix: String, timeoutMs: Long): String? {
        val buf = StringBuilder()
        val deadline = System.currentTimeMillis() + timeoutMs
        // One deadline covers the whole line; each read waits only for the time left.
        while (System.currentTimeMillis() < deadline) {
            val b = readByte(deadline - System.currentTimeMillis())
            if (b < 0) return null
            if (b == '\n'.code) {
                val line = buf.toString().trimEnd('\r')
                buf.setLength(0)
                // Non-matching lines are logged and dropped, so a wait for "MBL," skips unrelated
                // lines; characters past 96 are discarded, but the line still ends at '\n'.
                if (line.startsWith(prefix)) return line
                if (line.isNotEmpty()) log("↷ $line")
            } else if (buf.length < 96) buf.append(b.toChar())
        }
        return null
    }

    private fun writeBytes(data: ByteArray): Boolean = ble.enqueueRawWrite(data)

    private fun writeLine(line: String): Boolean =
        writeBytes((line + "\r\n").toByteArray(Charsets.US_ASCII))

    /** STM32 标准硬件 CRC32（多项式 0x04C11DB7、无入/出反射、初值 0xFFFFFFFF、
     *  无 final-xor；数据以**小端 32-bit 词**送入），尾部不足 4B 在高位补 0xFF。 */
    private fun stm32Crc32(image: ByteArray): Int {
        // Rounds the length up to a multiple of 4, e.g. 5 → 8, so the last partial word is still
        // fed.
        val aligned = (image.size + 3) and 3.inv()
        var crc = -1
        for (i in 0 until aligned step 4) {
            val w = when {
                // For a 5-byte image the word at i=4 has only image[4] in its low byte, and the
                // upper three bytes are 0xFF.
                i + 1 >= image.size -> (image[i].toInt() and 0xFF) or 0xFFFFFF00.toInt()
                i + 2 >= image.size -> (image[i].toInt() and 0xFF) or
                    ((image[i + 1].toInt() and 0xFF) shl 8) or 0xFFFF0000.toInt()
                i + 3 >= image.size -> (image[i].toInt() and 0xFF) or
                    ((image[i + 1].toInt() and 0xFF) shl 8) or
                    ((image[i + 2].toInt() and 0xFF) shl 16) or 0xFF000000.toInt()
                else -> (image[i].toInt() and 0xFF) or
                    ((image[i + 1].toInt() and 0xFF) shl 8) or
                    ((image[i + 2].toInt() and 0xFF) shl 16) or
                    ((image[i + 3].toInt() and 0xFF) shl 24)
            }
            crc = crc xor w
            // Shifts MSB-first, one step per bit. The result is returned as a signed Int with no
            // final xor and is printed later through toUInt.
            repeat(32) {
                crc = if (crc and 0x80000000.toInt() != 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1
            }
        }
        return crc
    }

    /** 进入引导器：最多 3 轮 { 清空 rx / 发 FWIAP（写失败跳过本轮）/ 若收到 FWIAP,OK 打日志 / 等 MBL,READY }。 */
    private suspend fun enterMbl(): Boolean {
        // return@repeat ends only the current round and moves to the next one.
        repeat(3) {
            clearRx()
            if (!writeLine("FWIAP")) {
                log("FWIAP 写入失败（BLE 未就绪），重试 ${it + 1}/3")
                return@repeat
            }
            // FWIAP,OK is optional; only MBL,READY decides success.
            val reply = expectLine("FWIAP,OK", 2000)
            if (reply != null) log("车端应答 $reply，等待其软复位进引导器…")
            if (expectLine("MBL,READY", READY_TIMEOUT_MS) != null) return true
            log("未收到 MBL,READY（重试 ${it + 1}/3）——请确认已按住电源键保持供电")
        }
        return false
    }

    /** 握手：发尺寸+CRC，等 MBL,OK。 */
    private suspend fun sendParams(size: Int, crc: Int): Boolean {
        // Zero-padded unsigned hex, e.g. crc -1 → "FFFFFFFF" and 0x1A2B → "00001A2B".
        val crcHex = crc.toUInt().toString(16).uppercase().padStart(8, '0')
        if (!writeLine("FWIAP,$size,$crcHex")) return false
        // Any line starting with "MBL," ends the wait. Messages set here by fail are then
        // overwritten by upgrade's own fail call.
        val rsp = expectLine("MBL,", LINE_TIMEOUT_MS) ?: return false
        return when {
            rsp.startsWith("MBL,OK") -> true
            rsp.startsWith("MBL,TOOBIG") -> fail("车端拒绝：固件超 60KB 上限")
            else -> fail("车端异常应答：$rsp")
        }
    }

    /** 128B 块循环：写块 → 等 ACK/NAK（重试 RETRY 次）。 */
    private suspend fun writeAll(image: ByteArray, onPhase: (Phase) -> Unit): Boolean {
        var off = 0
        while (off < image.size) {
            val len = minOf(BLK, image.size - off)
            val chunk = image.copyOfRange(off, off + len)
            var acked = false
            // Each attempt resends the whole block. A NAK, an unexpected byte or a timeout each
            // use up one attempt, and so does a failed write, which skips the read.
            for (attempt in 0 until RETRY) {
                if (!writeBytes(chunk)) { log("块写入失败（BLE 断），重试 ${attempt + 1}/3——请按住电源键保持供电"); continue }
                val b = readByte(CHUNK_TIMEOUT_MS)
                when {
                    b == BLK_ACK -> { acked = true; break }
                    b == BLK_NAK -> log("块 NAK，重发 ${attempt + 1}/$RETRY")
                    b >= 0 -> log("块应答异常 0x${Integer.toHexString(b)}，重发")
                    else -> log("块 ACK 超时，重发 ${attempt + 1}/$RETRY")
                }
            }
            if (!acked) return false
            off += len
            // Reported only after an ACK, e.g. a 300-byte image gives Write(128,300),
            // Write(256,300), Write(300,300).
            onPhase(Phase.Write(off, image.size))
        }
        return true
    }

    /**
     * 核验：车端校验通过后自动复位进新固件——**不再发 FWIAP**。
     * 清空 ble.rawRxListener、退出升级模式、resumeControl 把主订阅接回，
     * 再在 [VERIFY_TIMEOUT_MS] 内等第一帧车端协议帧。
     */
    private suspend fun verifyVehicle(): Boolean {
        ble.rawRxListener = null
        ble.setUpgradeMode(false)
        ble.commander.resumeControl()
        val got = CompletableDeferred<Unit>()
        // Runs on ble.scope and is cancelled afterwards, whether the frame came or the timeout
        // hit.
        val collector = ble.scope.launch { ble.frames.first(); got.complete(Unit) }
        val ok = withTimeoutOrNull(VERIFY_TIMEOUT_MS) { got.await(); true } ?: false
        collector.cancel()
        if (ok) log("已收到车端协议帧——升级成功铁证")
        else log("⚠ ${VERIFY_TIMEOUT_MS / 1000}s 未收到车端协议帧")
        return ok
    }

    /** 升级主流程；成功 true。失败时 [lastError] 含高层原因，底层细节已 log。 */
    suspend fun upgrade(image: ByteArray, onPhase: (Phase) -> Unit, logSink: (String) -> Unit): Boolean {
        var ok = false
        // Throws IllegalArgumentException before lastError, onLog or the BLE mode are touched.
        require(image.size in 1..MAX_IMAGE) { "固件大小非法: ${image.size}B（1..$MAX_IMAGE）" }
        lastError = null
        onLog = logSink
        val crc = stm32Crc32(image)
        log("固件 ${image.size}B，CRC32=0x${crc.toUInt().toString(16).uppercase()}")

        // 升级期间进入升级模式，车端原始字节经 rawRxListener 进 rx 队列。
        ble.setUpgradeMode(true)
        // Installed before the try, so the finally block always detaches it, even on exceptions.
        ble.rawRxListener = { d -> onRaw(d) }

        try {
            onPhase(Phase.EnterBootloader)
            if (!enterMbl()) { fail("进入引导器失败（3 轮）：请按住电源键保持供电后重试"); return false }

            onPhase(Phase.Handshake)
            onPhase(Phase.Get)
            if (!sendParams(image.size, crc)) { fail("固件参数发送失败"); return false }

            onPhase(Phase.Erase)
            onPhase(Phase.Write(0, image.size))
            if (!writeAll(image, onPhase)) { fail("写入失败（块重试 3 次后放弃）"); return false }

            onPhase(Phase.Finalize)
            // The CRC verdict comes on the same rx stream right after the last ACKed block.
            val fin = expectLine("MBL,", LINE_TIMEOUT_MS)
            if (fin == null || !fin.startsWith("MBL,CRCOK")) {
                fail(if (fin != null) "校验失败：$fin（固件可能不完整，请重试整体升级）"
                     else "等待校验结果超时——请保持供电，在页面点「重试」整体重来")
                return false
            }
            log("✓ $fin —— 车端正在跳转新固件")

            onPhase(Phase.Verify)
            ok = verifyVehicle()
            // Set directly rather than through fail, so this message is not logged.
            if (!ok) lastError = "写入完成但未收到车端帧，请手动断电重启验证"
            return ok
        } finally {
            ble.rawRxListener = null
            // ok is true only after verifyVehicle succeeded, and that already cleared upgrade
            // mode. Failures and exceptions leave upgrade mode on.
            if (ok) ble.setUpgradeMode(false)
            // 失败时保持 upgradeMode=true。
        }
    }
}
