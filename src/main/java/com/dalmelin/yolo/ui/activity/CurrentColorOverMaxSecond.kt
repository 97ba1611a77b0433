package com.dalmelin.yolo.ui.activity

/**
 * Same rule: maxa 50 flags above 40.0, and maxa 0 flags any positive value.
 */
internal class CurrentColorOverMaxSecond(private val maxa: Double) : (Double) -> Int {
    override fun invoke(it: Double) =
        if (it > maxa * 0.8) EvxControlActivity.COLOR_HIGH_CUR else EvxControlActivity.COLOR_TEXT
}
