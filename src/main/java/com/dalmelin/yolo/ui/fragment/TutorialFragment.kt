/*
 * Builds the tutorial screen by adding rows to one container in order: a manual exam row, a dimmed
 * follow-exam row, then one row per tutorial entry. The manual exam row's badge and description
 * views are kept in fields. renderExamState fills them once with the current examState value, and
 * then again from a collector tied to the view lifecycle. Both exam rows open ExamActivity and
 * differ only in the EXTRA_TYPE string.
 */
package com.dalmelin.yolo.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dalmelin.yolo.R
import com.dalmelin.yolo.ble.EvxBleManager
import com.dalmelin.yolo.ui.activity.ExamActivity

import kotlinx.coroutines.launch

class TutorialFragment : Fragment() {

    private data class Tutorial(val title: String, val firstStep: String)

    /**
     * These four identical entries become the rows that follow the two exam rows.
     */
    private val tutorials = listOf(
        Tutorial("蓝牙连接教程", "确保设备蓝牙已开启"),
        Tutorial("蓝牙连接教程", "确保设备蓝牙已开启"),
        Tutorial("蓝牙连接教程", "确保设备蓝牙已开启"),
        Tutorial("蓝牙连接教程", "确保设备蓝牙已开启"),
    )
    /**
     * Tutorial row i uses icons[i % icons.size]. With four tutorials and four icons each row gets
     * its own icon, and any further tutorials would wrap back to the first.
     */
    private val icons = intArrayOf(
        R.drawable.evx_ic_info, R.drawable.evx_ic_gear, R.drawable.evx_ic_list, R.drawable.evx_ic_help
    )

    // 考试入口的状态徽章与描述，随 ble.examState 刷新
    private var examBadge: TextView? = null
    /**
     * Both fields stay null until onViewCreated binds them, and renderExamState does nothing while
     * either is null.
     */
    private var examDesc: TextView? = null

    private val ble = EvxBleManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tutorial, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<LinearLayout>(R.id.tutorialList)
        // 第一行：考试入口（样式同其他教程卡片，图标蓝色、带状态胶囊）
        val exam = layoutInflater.inflate(R.layout.evx_tutorial_row, list, false)
        exam.findViewById<ImageView>(R.id.tutorialIcon).apply {
            setImageResource(R.drawable.evx_ic_list)
            imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FF1677FF"))
        }
        exam.findViewById<TextView>(R.id.tutorialTitle).text = "新手驾驶考试"
        examDesc = exam.findViewById(R.id.tutorialDesc)
        // Only visibility and background are set here. The badge text and tint come from
        // renderExamState.
        examBadge = exam.findViewById<TextView>(R.id.examBadge).apply {
            visibility = View.VISIBLE
            setBackgroundResource(R.drawable.evx_bg_exam_badge)
        }
        exam.setOnClickListener {
            startActivity(Intent(requireContext(), ExamActivity::class.java).putExtra(ExamActivity.EXTRA_TYPE, "MANUAL"))
        }
        list.addView(exam)
        // This paints the badge right away from the current state instead of waiting for the
        // collector.
        renderExamState(ble.examState.value)
        // 第二行：自动跟随考试（开发中，灰显，样式同其他教程行）
        val follow = layoutInflater.inflate(R.layout.evx_tutorial_row, list, false)
        // The alpha only dims the row. Its click listener below still opens ExamActivity with the
        // FOLLOW type.
        follow.alpha = 0.55f
        follow.findViewById<ImageView>(R.id.tutorialIcon).apply {
            setImageResource(R.drawable.evx_ic_help)
            imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FF86909C"))
        }
        follow.findViewById<TextView>(R.id.tutorialTitle).apply {
            text = "自动跟随考试"
            setTextColor(Color.parseColor("#FF86909C"))
        }
        follow.findViewById<TextView>(R.id.tutorialDesc).apply {
            text = "开发中，敬请期待"
            setTextColor(Color.parseColor("#FFC9CDD4"))
        }
        follow.findViewById<TextView>(R.id.examBadge).apply {
            visibility = View.VISIBLE
            text = "开发中"
            setBackgroundResource(R.drawable.evx_bg_exam_chip)
            setTextColor(Color.parseColor("#FF86909C"))
        }
        follow.setOnClickListener {
            startActivity(Intent(requireContext(), ExamActivity::class.java).putExtra(ExamActivity.EXTRA_TYPE, "FOLLOW"))
        }
        list.addView(follow)
        tutorials.forEachIndexed { i, t ->
            val row = layoutInflater.inflate(R.layout.evx_tutorial_row, list, false)
            row.findViewById<ImageView>(R.id.tutorialIcon).setImageResource(icons[i % icons.size])
            row.findViewById<TextView>(R.id.tutorialTitle).text = t.title
            row.findViewById<TextView>(R.id.tutorialDesc).text = t.firstStep
            list.addView(row)
        }
        // 随 ble.examState 刷新考试状态
        viewLifecycleOwner.lifecycleScope.launch {
            ble.examState.collect { renderExamState(it) }
        }
    }

    private fun renderExamState(s: EvxBleManager.ExamState) {
        // This returns without changes if called before the exam row views are bound.
        val badge = examBadge ?: return
        val desc = examDesc ?: return
        // Each of PASS, FAIL and UNKNOWN sets the badge text, the badge tint and the description
        // together.
        when (s) {
            EvxBleManager.ExamState.PASS -> {
                badge.text = "已通过"
                badge.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FF00B42A"))
                desc.text = "已完成 · 手机控制已解锁"
            }
            EvxBleManager.ExamState.FAIL -> {
                badge.text = "未通过"
                badge.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FFF53F3F"))
                desc.text = "完成考试后解锁手机控制"
            }
            EvxBleManager.ExamState.UNKNOWN -> {
                badge.text = "未知"
                badge.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FF86909C"))
                desc.text = "连接车辆查询考试状态"
            }
            else -> {} // 其他状态保持原样
        }
    }
}
