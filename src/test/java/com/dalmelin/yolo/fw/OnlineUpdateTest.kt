/*
 * Runs the update jobs that start with the app, end to end: the firmware banner and its red dot, a
 * flash from the server's image, refusal of a download whose hash is wrong, a flash from a locally
 * picked file, and the app's own update handed to the installer. Each test starts the app through
 * AppHost.launch() or pair(). Progress is checked by polling the shown texts with waitFor.
 * UpdateServer.corrupt is shared static state, so it is switched off again after every test.
 */
package com.dalmelin.yolo.fw

import android.view.View
import com.dalmelin.yolo.pair
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.stubs.InstallerHost
import com.dalmelin.yolo.stubs.UpdateServer
import com.dalmelin.yolo.text
import com.dalmelin.yolo.util.Updater
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The online-update jobs from the app's start, against the update server and the vehicle stand-ins. */
@RunWith(RobolectricTestRunner::class)
class OnlineUpdateTest {
    @get:Rule val run = AppHost.ending()

    /**
     * Flashed firmware is compared with this image; AppHost.picked defaults to the greatest .bin
     * file in the same folder, so the local-file flash uses these bytes too.
     */
    private val image = File(UpdateServer.root, "fw/1.3.0_2025-06-18.bin").readBytes()
    /**
     * Matches a substring of any shown text, so a label may carry more words around the expected
     * ones.
     */
    private fun shows(s: String) = AppHost.texts().any { s in it }

    /**
     * If corrupt were left on, the server would keep refusing downloads in the tests that follow.
     */
    @After fun server() { UpdateServer.corrupt = false }

    @Test
    fun bannerShowsTheServersFirmwareAndIsDismissed() {
        AppHost.launch()
        AppHost.waitFor("banner") { AppHost.find("fwBanner").isShown }
        // No vehicle is paired, so the banner names the server's version and says the vehicle's
        // version is unknown.
        assertEquals("发现固件 1.3.0（当前版本未知），点此升级", text("fwBannerText"))
        AppHost.tap("tab5")
        // The settings tab carries a red dot while the banner's offer stands; closing the banner
        // dismisses that version, and the dot goes with it.
        assertTrue(AppHost.find("fwRedDot").isShown)
        AppHost.tap("tab0")
        AppHost.tap("fwBannerClose")
        assertFalse(AppHost.find("fwBanner").isShown)
        AppHost.tap("tab5")
        assertFalse(AppHost.find("fwRedDot").isShown)
    }

    @Test
    fun upgradeFlashesTheVehicleAndRecordsItsVersion() {
        val v = pair()
        AppHost.tap("fwBanner")
        AppHost.waitFor("upgrade card") { shows("发现新版本 1.3.0 · 车端版本未知（首次使用）") }
        AppHost.tap("btnOneClick")
        AppHost.waitFor("done", 30_000) { shows("已升级到 1.3.0 ✅") }
        assertArrayEquals(image, v.firmware)
        // The new version is stored in evx_ble under fw_ver_ followed by the vehicle's address,
        // the key the checker compares with the server.
        assertEquals("1.3.0", AppHost.top.getSharedPreferences("evx_ble", 0).getString("fw_ver_${v.address}", null))
        AppHost.tap("btnDone")
        assertFalse(AppHost.find("fwBanner").isShown)
    }

    @Test
    fun aCorruptDownloadIsRefused() {
        pair()
        // From here the server's bytes do not match their sha256, so the upgrade card never opens.
        UpdateServer.corrupt = true
        AppHost.tap("fwBanner")
        AppHost.waitFor("refusal") { shows("暂无在线固件（sha256 不符）") }
        assertFalse(AppHost.find("cardUpgrade").isShown)
    }

    @Test
    fun aLocalImageFlashesWithANakedBlockResent() {
        val v = pair()
        // A single entry makes one refused write, which the log reports as the first of three
        // resends.
        v.failWrites += 5
        AppHost.tap("tab5")
        AppHost.tap("btnFwUpgrade")
        AppHost.waitFor("upgrade card") { AppHost.find("cardUpgrade").isShown }
        AppHost.tap("btnAdvancedToggle")
        // AppHost answers the system document picker with its picked file, so no picker screen has
        // to be driven.
        AppHost.tap("btnLocalBin")
        AppHost.waitFor("local card") { shows("本地固件 1.3.0_2025-06-18.bin") }
        AppHost.tap("btnOneClick")
        // A local flash records its version as local- followed by the file name instead of a
        // version number.
        AppHost.waitFor("done", 30_000) { shows("已升级到 local-1.3.0_2025-06-18.bin ✅") }
        assertTrue(text("logText").contains("块 NAK，重发 1/3"))
        assertArrayEquals(image, v.firmware)
    }

    @Test
    fun appUpdateReachesTheInstaller() {
        val a = AppHost.launch()
        AppHost.waitFor("update prompt") { shows("发现新版本 1.1") }
        AppHost.tap("更新") // first time: the settings page, where the user allows installs from the app
        // Once installs from the app are allowed, which AppHost grants when the settings screen is
        // started, the check is run again by hand to bring the prompt back.
        Updater.check(a, false)
        AppHost.waitFor("update prompt") { shows("发现新版本 1.1") }
        AppHost.tap("更新")
        // The second tap downloads the APK and hands it to InstallerHost, whose confirmation
        // AppHost gives when the app asks for it.
        AppHost.waitFor("install result") { ShadowToast.getTextOfLatestToast() == "安装完成 ✅" }
        assertArrayEquals(File(UpdateServer.root, "app/2_1.1.apk").readBytes(), InstallerHost.received)
    }
}
