package com.dalmelin.yolo.ble

/**
 * 通知字节流 → 帧。通知按 MTU 分包，跨包缓存，凑满一行（以 \r\n 结尾，帧内保留 \r\n）才交出，残尾留待下包。
 * AT 应答模式下逐行去空白交出（"OK"/"ERROR"），空行丢弃。
 * feed 在 GATT 回调线程，reset 来自其它线程，故全部同步。
 */
class EvxFrameParser {
    private val buf = StringBuilder()
    private var atMode = false

    @Synchronized
    fun feed(data: ByteArray): List<String> {
        buf.append(String(data, Charsets.ISO_8859_1))
        val out = ArrayList<String>()
        while (true) {
            val end = buf.indexOf("\r\n")
            if (end < 0) break
            val line = buf.substring(0, end + 2)
            buf.delete(0, end + 2)
            if (!atMode) out.add(line) else line.trim().let { if (it.isNotEmpty()) out.add(it) }
        }
        return out
    }

    @Synchronized
    fun reset() { buf.setLength(0) }

    @Synchronized
    fun setAtResponseMode(on: Boolean) { atMode = on }
}
