package com.dalmelin.yolo.ble.fw

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 在线固件清单：`<基址>/fw/manifest.json`，基址取自设置（prefs "evx_settings" 的 update_base_url）。
 *
 * 清单 JSON：{"fw_version","date","size_bytes","changelog","image","sha256"}，
 * image 为固件文件地址（可相对清单所在目录）。
 */
object FirmwareManifest {

    private const val PREFS = "evx_settings"
    private const val KEY_BASE_URL = "update_base_url"

    data class Info(
        val fwVersion: String,
        val date: String,
        val sizeBytes: Int,
        val changelog: String,
        val imageUrl: String,
        val sha256: String,
    )

    @Volatile private var appContext: Context? = null

    /** 记下应用 context，供 [fetch] 读取基址设置。 */
    fun init(context: Context) { appContext = context.applicationContext }

    /** 更新服务器基址（设置项），未设为 null；固件清单与应用更新共用。 */
    internal fun baseUrl(context: Context): String? = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_BASE_URL, null)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** 阻塞取清单；未设基址、网络或格式出错都返回 null（视为暂无在线固件）。 */
    fun fetch(): Info? = runCatching {
        val base = appContext?.let(::baseUrl) ?: return null
        val url = URL("$base/fw/manifest.json")
        val j = JSONObject(get(url).decodeToString())
        Info(
            fwVersion = j.getString("fw_version"),
            date = j.optString("date"),
            sizeBytes = j.optInt("size_bytes"),
            changelog = j.optString("changelog"),
            imageUrl = URL(url, j.getString("image")).toString(),
            sha256 = j.getString("sha256"),
        )
    }.getOrNull()

    /** 下载固件并核对 sha256；HTTP 出错或校验不符时抛出，消息供页面显示。 */
    @Suppress("UNUSED_PARAMETER")
    fun download(context: Context, info: Info): ByteArray {
        val bytes = get(URL(info.imageUrl))
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (!sha.equals(info.sha256, ignoreCase = true)) throw IOException("sha256 不符")
        return bytes
    }

    private fun get(url: URL): ByteArray {
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 5_000
        c.readTimeout = 15_000
        try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }
}
