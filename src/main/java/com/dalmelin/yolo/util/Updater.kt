package com.dalmelin.yolo.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import com.dalmelin.yolo.ble.fw.FirmwareManifest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 应用在线更新：取 `<基址>/app/version.json` → 比对 versionCode → 询问 → 下载 APK →
 * PackageInstaller 安装，结果由 [InstallResultReceiver] 处理。
 * 基址与固件清单共用设置（[FirmwareManifest.baseUrl]）。
 *
 * version.json：{"version_code","version_name","changelog","apk"}，apk 可相对 version.json 所在目录。
 */
object Updater {

    private class AppInfo(val code: Long, val name: String, val changelog: String, val apkUrl: URL)

    /** silent=true 时已是最新或离线不作声（启动时）；false 时用 Toast 告知结果（手动检查）。 */
    fun check(activity: AppCompatActivity, silent: Boolean) {
        activity.lifecycleScope.launch {
            val info = try {
                withContext(Dispatchers.IO) { fetch(activity) }
            } catch (e: Exception) {
                if (!silent) toast(activity, "检查更新失败：${e.message}")
                return@launch
            }
            val installed = PackageInfoCompat.getLongVersionCode(
                activity.packageManager.getPackageInfo(activity.packageName, 0),
            )
            if (info.code <= installed) {
                if (!silent) toast(activity, "已是最新版本")
                return@launch
            }
            MaterialAlertDialogBuilder(activity)
                .setTitle("发现新版本 ${info.name}")
                .setMessage(info.changelog.ifEmpty { "是否下载并安装？" })
                .setNegativeButton("取消", null)
                .setPositiveButton("更新") { _, _ -> install(activity, info) }
                .show()
        }
    }

    private fun fetch(ctx: Context): AppInfo {
        val base = FirmwareManifest.baseUrl(ctx) ?: throw IOException("未设置更新地址")
        val url = URL("$base/app/version.json")
        val j = JSONObject(open(url).inputStream.use { it.readBytes() }.decodeToString())
        return AppInfo(j.getLong("version_code"), j.optString("version_name"), j.optString("changelog"), URL(url, j.getString("apk")))
    }

    /** 下载 APK 写入安装会话并提交；未获“安装未知应用”许可时先引导去设置页。 */
    private fun install(activity: AppCompatActivity, info: AppInfo) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            toast(activity, "请允许安装未知应用后再试")
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
            )
            return
        }
        toast(activity, "下载更新中...")
        val app = activity.applicationContext
        activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val installer = app.packageManager.packageInstaller
                    val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                    installer.openSession(id).use { s ->
                        try {
                            val c = open(info.apkUrl)
                            c.inputStream.use { input ->
                                s.openWrite("app.apk", 0, c.contentLengthLong).use { out -> input.copyTo(out); s.fsync(out) }
                            }
                            val pi = PendingIntent.getBroadcast(
                                app, id, Intent(app, InstallResultReceiver::class.java),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                            )
                            s.commit(pi.intentSender)
                        } catch (e: Exception) {
                            s.abandon()
                            throw e
                        }
                    }
                }
            } catch (e: Exception) {
                toast(app, "更新失败：${e.message}")
            }
        }
    }

    private fun open(url: URL): HttpURLConnection {
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 5_000
        c.readTimeout = 15_000
        if (c.responseCode != HttpURLConnection.HTTP_OK) {
            c.disconnect()
            throw IOException("HTTP ${c.responseCode}")
        }
        return c
    }

    private fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
