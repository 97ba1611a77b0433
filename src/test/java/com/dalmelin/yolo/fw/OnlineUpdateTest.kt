package com.dalmelin.yolo.fw

import android.view.View
import android.widget.TextView
import com.dalmelin.yolo.R
import com.dalmelin.yolo.ble.fw.FirmwareUpdateChecker
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.stubs.InstallerHost
import com.dalmelin.yolo.stubs.UpdateServer
import com.dalmelin.yolo.ui.activity.EvxControlActivity
import com.dalmelin.yolo.util.Updater
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The online-update jobs from the app's start, against the update server and vehicle stand-ins. */
@RunWith(RobolectricTestRunner::class)
class OnlineUpdateTest {

    private fun launch(): EvxControlActivity {
        UpdateServer.corrupt = false
        return AppHost.launch()
    }

    private fun until(what: String, cond: () -> Boolean) {
        repeat(300) { if (cond()) return; AppHost.pump(20) }
        error("timed out waiting for $what")
    }

    @Test
    fun bannerShowsTheServersFirmwareAndIsDismissed() {
        val a = launch()
        val banner = a.findViewById<View>(R.id.fwBanner)
        until("banner") { banner.isShown }
        assertEquals("发现固件 1.3.0（当前版本未知），点此升级", a.findViewById<TextView>(R.id.fwBannerText).text.toString())
        AppHost.tap("fwBannerClose")
        assertFalse(banner.isShown)
    }

    @Test
    fun appUpdateReachesTheInstaller() {
        val a = launch()
        until("update dialog") { "发现新版本 1.1" in AppHost.texts() }
        AppHost.tap("更新") // first time: the settings page, where the user allows installs from the app
        Updater.check(a, false)
        until("update dialog") { "发现新版本 1.1" in AppHost.texts() }
        AppHost.tap("更新")
        until("install result") { ShadowToast.getTextOfLatestToast() == "安装完成 ✅" }
        assertArrayEquals(File(UpdateServer.root, "app/2_1.1.apk").readBytes(), InstallerHost.received)
    }
}
