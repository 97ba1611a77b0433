/*
 * Runs an exam screen chosen by an intent extra. The FOLLOW type only shows a placeholder page
 * with a back button; otherwise the manual exam runs. Joystick direction flags drive ExamView, and
 * its finish callback fills a result overlay on the UI thread. A pass is reported through
 * EvxBleManager, and Retry hides the overlay and restarts the view.
 */
package com.dalmelin.yolo.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalmelin.yolo.R
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.ui.view.ExamView
import com.dalmelin.yolo.ui.view.JoystickView

/**
 * 独立 Activity：考试。
 * extra "examType": MANUAL 直接打开考试面板；FOLLOW 显示占位页。
 * 通过后经 ble.reportExamPassed 上报。
 */
class ExamActivity : AppCompatActivity() {

    enum class ExamType { MANUAL, FOLLOW }

    private val ble = EvxBleManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam)
        window.statusBarColor = android.graphics.Color.parseColor("#FF0A1220")

        val typeName = intent.getStringExtra(EXTRA_TYPE)
        // A missing or unknown name falls back to MANUAL, because valueOf throws and runCatching
        // turns the throw into null; for example, "follow" in lower case still opens MANUAL.
        val type = typeName?.let { runCatching { ExamType.valueOf(it) }.getOrNull() } ?: ExamType.MANUAL

        if (type == ExamType.FOLLOW) {
            findViewById<View>(R.id.examManualRoot).visibility = View.GONE
            findViewById<View>(R.id.followPlaceholder).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnFollowBack).setOnClickListener { finish() }
            // Returning here means the manual exam views never get listeners in FOLLOW mode.
            return
        }

        val examView = findViewById<ExamView>(R.id.examView)
        val overlay = findViewById<View>(R.id.examOverlay)
        val title = findViewById<TextView>(R.id.resultTitle)
        val detail = findViewById<TextView>(R.id.resultDetail)
        val btnRetry = findViewById<TextView>(R.id.btnExamRetry)
        val btnDone = findViewById<TextView>(R.id.btnExamDone)

        // 手机操纵杆控制考试画面
        val joy = findViewById<JoystickView>(R.id.examJoystick)
        joy.setPhoneControlOn(true)
        // Only the four direction flags are forwarded; the first and last listener arguments are
        // ignored.
        joy.setListener { _, up, down, left, right, _ ->
            examView.setJoy(up = up, down = down, left = left, right = right)
        }

        examView.setOnFinished { pass, ms, reason ->
            runOnUiThread {
                overlay.visibility = View.VISIBLE
                if (pass) {
                    // 通过：上报考试通过
                    ble.reportExamPassed(this)
                    val sec = ms / 1000.0
                    // The time left is 180000 ms minus the elapsed time; for example, ms = 95000
                    // shows 95.0s used and 85s left.
                    val remain = (180000L - ms) / 1000.0
                    title.text = "恭喜通过"
                    title.setTextColor(android.graphics.Color.parseColor("#FF00B42A"))
                    detail.text = String.format("用时 %.1fs · 剩余时间 %.0fs\n手机控制已解锁", sec, remain)
                    // After a pass only Done remains, so the pass is reported once per finished
                    // run.
                    btnRetry.visibility = View.GONE
                } else {
                    title.text = "未通过"
                    title.setTextColor(android.graphics.Color.parseColor("#FFF53F3F"))
                    detail.text = "$reason\n回到起点重新开始"
                    btnRetry.visibility = View.VISIBLE
                }
            }
        }

        btnRetry.setOnClickListener {
            overlay.visibility = View.GONE
            // The overlay is hidden before the restart so the exam view is visible again.
            examView.restart()
        }
        btnDone.setOnClickListener { finish() }
    }

    companion object { const val EXTRA_TYPE = "examType" }
}
