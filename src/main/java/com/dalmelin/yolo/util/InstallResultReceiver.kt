/*
 * Handles the status broadcast from a PackageInstaller session, reading a missing status as
 * failure. It launches the system confirmation screen when user action is pending, and otherwise
 * shows a success toast or a long toast with the installer's message.
 */
package com.dalmelin.yolo.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/** 接收系统安装器的结果广播 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // NEW_TASK is needed to start an activity from a receiver context; if the extra is
                // absent, nothing happens.
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    ?.let { ctx.startActivity(it) }
            }
            PackageInstaller.STATUS_SUCCESS -> Toast.makeText(ctx, "安装完成 ✅", Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(
                ctx, "安装失败：${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
