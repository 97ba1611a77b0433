/*
 * Polls the fragment's magnetometer calibration fields every 500 ms while the coroutine is active,
 * and ends the wait on the first of four outcomes: a completion flag, a changed result event, a
 * failure flag, or a time limit. The start values are snapshots passed in by the caller, and each
 * check compares the live field against its snapshot. Every outcome dismisses the progress dialog
 * before showing a toast or a result dialog and returning.
 */
package com.dalmelin.yolo.ui.fragment

import androidx.appcompat.app.AlertDialog

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.watchMagcal(
    magcalStart: Int, fragment: ControlFragment,
    progress: AlertDialog, evtBase: Int?, magfailStart: Int, startedAt: Long
) {
    while (isActive) {
        delay(500)
        // This fires only when the flag goes from 0 at start to 1 now. If mbMagcal was already 1
        // at start, this branch can never end the loop.
        if (magcalStart == 0 && fragment.mbMagcal == 1) {
            progress.dismiss(); fragment.toast("校准完成"); return
        }
        // A null evtBase turns this check off. Otherwise any change of mbMagEvt from its baseline
        // counts as a new board verdict, and mbMagRes chooses the message.
        if (evtBase != null && fragment.mbMagEvt != null && fragment.mbMagEvt != evtBase) {
            progress.dismiss()
            when (fragment.mbMagRes) {
                1 -> fragment.toast("校准完成")
                // Codes 2 and 3 share the timeout dialog. The final true flag is passed only for
                // code 6 and the mbMagfail case, the two dialogs with the retry button.
                2, 3 -> fragment.magcalResultDialog("校准超时", "主板报告：未在时限内转完一圈（可能中途停手或推得太慢）。请重新校准，匀速推转一整圈直到弹窗提示。", "知道了", false)
                4 -> fragment.magcalResultDialog("校准数据异常",
                    "主板报告：磁采样幅度异常（附近有强磁体或传感器异常）。请远离铁件后重试。", "知道了", false)
                5 -> fragment.magcalResultDialog("校准未开始",
                    "主板报告：点击时车辆未处于静止状态（轮速>3RPM），本次校准已放弃。请让车辆完全停稳后再点。", "知道了", false)
                6 -> fragment.magcalResultDialog("校准质量不佳",
                    "主板报告：本次校准质量不佳（回差>3°），数据未入库。请将车放到平坦空旷路面重新校准，匀速推转一圈直到弹窗，并远离铁件。", "立即重校", true)
                7 -> fragment.magcalResultDialog("校准被中止",
                    "主板报告：校准期间收到行驶/转向指令（摇杆或跟随控制），已中止。请在校准期间不要操控车辆。", "知道了", false)
                else -> fragment.magcalResultDialog("校准未成功", "主板报告校准未完成（结局码${fragment.mbMagRes}）。", "知道了", false)
            }
            return
        }
        if (magfailStart == 0 && fragment.mbMagfail == 1) {
            progress.dismiss()
            fragment.magcalResultDialog("校准质量不佳",
                "主板报告：本次校准质量不佳（回差>3°），数据未入库。请将车放到平坦空旷路面重新校准，匀速推转一圈直到弹窗，并远离铁件。", "立即重校", true)
            return
        }
        // startedAt must come from System.nanoTime(). For example, an elapsed 620,001 ms passes
        // the limit and ends the wait with the connection toast.
        if (System.nanoTime().let { TimeUnit.NANOSECONDS.toMillis(it - startedAt) } > 620_000) {
            progress.dismiss()
            fragment.toast("校准超时，未收到主板结论，请检查设备连接"); return
        }
    }
}
