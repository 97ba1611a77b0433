/*
 * Checks three firmware rules: the CRC that FwUpgrader computes over an image, how a flash
 * recovers after a block is refused too often, and when FirmwareUpdateChecker offers the server's
 * version. The CRC routine is private, so it is reached by reflection. The checker test clears the
 * checker's private checkedThisLaunch flag before every check, because checkOnce otherwise does
 * its work only once per launch. Each test's app run ends with the test through AppHost.ending().
 */
package com.dalmelin.yolo.fw

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.ble.fw.FirmwareUpdateChecker
import com.dalmelin.yolo.ble.fw.FwUpgrader
import com.dalmelin.yolo.pair
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.stubs.EvxVehicle
import com.dalmelin.yolo.stubs.UpdateServer
import com.dalmelin.yolo.text
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FwUpgrader's and FirmwareUpdateChecker's rules. */
@RunWith(RobolectricTestRunner::class)
class FwRulesTest {
    /**
     * After each test this uninstalls EvxVehicle and closes every activity, so nothing still
     * collecting from this test carries into the next.
     */
    @get:Rule val run = AppHost.ending()

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun crcIsStm32HardwareCrcWithTailPaddedByFF() {
        val crc = FwUpgrader::class.java.getDeclaredMethod("stm32Crc32", ByteArray::class.java).apply { isAccessible = true }
        // The routine is an instance method, so each call builds a FwUpgrader on EvxBleManager and
        // passes the ints narrowed to bytes.
        fun crc(vararg b: Int) = crc.invoke(FwUpgrader(EvxBleManager), ByteArray(b.size) { b[it].toByte() }) as Int
        assertEquals(0xDF8A8A2B.toInt(), crc(0x78, 0x56, 0x34, 0x12)) // the reference unit's word 0x12345678
        // Five bytes must give the same CRC as those five followed by three 0xFF bytes, so a
        // trailing partial word is filled out with 0xFF to four bytes before it is summed.
        assertEquals(crc(0x78, 0x56, 0x34, 0x12, 0x9A, 0xFF, 0xFF, 0xFF), crc(0x78, 0x56, 0x34, 0x12, 0x9A))
    }

    @Test
    fun aBlockNakedThreeTimesEndsTheFlashAndRetryFlashesAgain() {
        val v = pair()
        // Three entries are queued for the same block, and the error text expected below says that
        // block was given up after three retries.
        v.failWrites += listOf(2, 2, 2)
        AppHost.tap("fwBanner")
        AppHost.waitFor("upgrade card") { AppHost.find("cardUpgrade").isShown }
        AppHost.tap("btnOneClick")
        AppHost.waitFor("error", 30_000) { AppHost.find("cardError").isShown }
        assertEquals("写入失败（块重试 3 次后放弃）", text("errorDetail"))
        assertTrue("the vehicle is left in its bootloader", EvxBleManager.isUpgradeMode())
        // Retry leads back to the upgrade card, and this second flash must finish and leave the
        // server's image on the vehicle byte for byte.
        AppHost.tap("btnRetry")
        AppHost.tap("btnOneClick")
        AppHost.waitFor("done", 30_000) { AppHost.find("cardDone").isShown }
        assertArrayEquals(File(UpdateServer.root, "fw/1.3.0_2025-06-18.bin").readBytes(), v.firmware)
    }

    @Test
    fun checkerOffersTheServersVersionOnlyWhenTheVehiclesRecordDiffers() {
        EvxVehicle.install() // no vehicle connected: the checker takes the saved one
        val ble = ctx.getSharedPreferences("evx_ble", 0)
        // No activity is launched here, so the update server's URL is written to preferences by
        // hand, as AppHost.launch() does.
        ctx.getSharedPreferences("evx_settings", 0).edit().putString("update_base_url", UpdateServer.start()).commit()
        ble.edit().putString("last_addr", "C0:FF:EE:00:00:01").commit()
        fun check(recorded: String): String? {
            // The private static flag is cleared so that each call to check() makes a fresh check;
            // the second checkOnce just after it must then return false.
            FirmwareUpdateChecker::class.java.getDeclaredField("checkedThisLaunch").apply { isAccessible = true }.setBoolean(null, false)
            ble.edit().putString("fw_ver_C0:FF:EE:00:00:01", recorded).commit()
            runBlocking { FirmwareUpdateChecker.checkOnce(ctx) }
            assertFalse("once per launch", runBlocking { FirmwareUpdateChecker.checkOnce(ctx) })
            assertFalse(FirmwareUpdateChecker.isUnknownVersion(ctx))
            return FirmwareUpdateChecker.availableUpdate(ctx)
        }
        // Recorded 1.2.0 differs from the server's 1.3.0, so 1.3.0 is offered; recorded 1.3.0
        // matches, so nothing is offered.
        assertEquals("1.3.0", check("1.2.0"))
        assertNull(check("1.3.0"))
        FirmwareUpdateChecker.dismiss(ctx, "1.2.9") // a dismissed older version does not hide a newer one
        // A recorded value that is not a version number still differs from 1.3.0, so 1.3.0 is
        // offered, and isUnknownVersion stays false for it as for the others.
        assertEquals("1.3.0", check("local-fw.bin"))
    }
}
