/*
 * Checks for newer firmware once per process and caches the result in the evx_ble preferences for
 * later reads. checkOnce fetches the remote manifest on the IO dispatcher. It compares the
 * manifest's version with the one stored under fw_ver_<address> for the connected or last saved
 * device, then writes or clears the available and unknown keys. availableUpdate hides a version
 * equal to the one recorded by dismiss, and clear drops the cached result but keeps the dismissed
 * version.
 */
package com.dalmelin.yolo.ble.fw

import android.content.Context
import com.dalmelin.yolo.ble.EvxBleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 启动时检查固件更新。结果持久化到 prefs。
 *
 * keys（prefs "evx_ble"）：
 *   fw_update_available : String?  — 远端 fw_version（字符串比较）；不同于当前 known 即视为有新版
 *   fw_update_unknown   : Boolean  — true=当前设备没有记录过固件版本
 *   fw_dismissed        : String?  — dismiss 时记录的版本号
 */
object FirmwareUpdateChecker {

    private const val PREFS = "evx_ble"
    private const val KEY_AVAILABLE = "fw_update_available"
    private const val KEY_UNKNOWN = "fw_update_unknown"
    private const val KEY_DISMISSED = "fw_dismissed"

    /**
     * Lives in the object, so it resets only when the process restarts.
     */
    private var checkedThisLaunch = false

    /**
     * 每次启动只检查一次，之后的调用直接返回 false。
     * 设备取当前连接的设备，没有则取上次保存的地址；用其记录的 fw_ver_<addr> 与远端版本比对。
     */
    suspend fun checkOnce(context: Context): Boolean {
        if (checkedThisLaunch) return false
        // Set before fetching, so a null manifest still uses up this process's single check and
        // later calls return false.
        checkedThisLaunch = true

        val ctx = context.applicationContext
        FirmwareManifest.init(ctx)
        return withContext(Dispatchers.IO) {
            val m = FirmwareManifest.fetch() ?: return@withContext false

            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val deviceId = EvxBleManager.state.value.deviceId
                ?: EvxBleManager.savedLastAddress(ctx)
            val knownFw = deviceId?.let { prefs.getString("fw_ver_$it", null) }

            val unknown = knownFw == null
            // Plain string equality, not ordering: known 1.3 against remote 1.2 still counts as an
            // update, and a null known version always takes the else branch with unknown true.
            if (knownFw == m.fwVersion) {
                // 已是最新
                prefs.edit()
                    .remove(KEY_AVAILABLE)
                    .remove(KEY_UNKNOWN)
                    .apply()
            } else {
                prefs.edit()
                    .putString(KEY_AVAILABLE, m.fwVersion)
                    .putBoolean(KEY_UNKNOWN, unknown)
                    .apply()
            }
            // True means the manifest was read, whether or not an update was found.
            true
        }
    }

    /** 读取当前可用且未被忽略的更新版本。 */
    fun availableUpdate(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val v = prefs.getString(KEY_AVAILABLE, null) ?: return null
        // Only the exact dismissed string is hidden, so a later remote version shows again.
        return if (v != prefs.getString(KEY_DISMISSED, null)) v else null
    }

    fun isUnknownVersion(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_UNKNOWN, false)

    fun dismiss(context: Context, version: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_DISMISSED, version).apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_AVAILABLE).remove(KEY_UNKNOWN).apply()
    }
}
