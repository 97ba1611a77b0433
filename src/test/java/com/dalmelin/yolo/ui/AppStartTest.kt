/*
 * Checks that the control activity starts on home and that each tab button, pressed in the order 1
 * to 5 and then 0, shows only its own container and records itself as the current tab.
 */
package com.dalmelin.yolo.ui

import android.view.View
import com.dalmelin.yolo.R
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.ui.activity.EvxControlActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val run = AppHost.ending()

    /**
     * Ordered by tab number, so container i belongs to tab i.
     */
    private val containers = listOf(R.id.contentHome, R.id.contentControl, R.id.contentCamera,
        R.id.contentTutorial, R.id.contentFollow, R.id.contentSettings)

    @Test
    fun startsOnHomeAndOpensEveryTab() {
        val a: EvxControlActivity = AppHost.launch()
        assertTrue(a.findViewById<View>(R.id.contentHome).isShown)
        for (tab in listOf(1, 2, 3, 4, 5, 0)) {
            AppHost.tap("tab$tab")
            containers.forEachIndexed { i, id -> assertEquals("tab $tab, container $i", i == tab, a.findViewById<View>(id).isShown) }
            // Tabs 1 to 5 must have a visible fragment tagged tab plus their number; home is not
            // checked for one.
            if (tab != 0) assertTrue(a.supportFragmentManager.findFragmentByTag("tab$tab")!!.isVisible)
            // The shared EvxBleManager state must record the tab just opened.
            assertEquals(tab, EvxBleManager.state.value.currentTab)
        }
    }
}
