package com.dalmelin.yolo.ui.activity

/**
 * Flags above 80% of maxa. For example, maxa 100 gives an exclusive threshold of 80.0; maxa 50 flags above 40.0,
 * and maxa 0 flags any positive value.
 */
internal class CurrentColorOverMax(private val maxa: Double) : (Double) -> Int {
    override fun invoke(it: Double) =
        if (it > maxa * 0.8) EvxControlActivity.COLOR_HIGH_CUR else EvxControlActivity.COLOR_TEXT
}
