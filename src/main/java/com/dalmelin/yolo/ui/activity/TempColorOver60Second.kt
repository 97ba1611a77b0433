package com.dalmelin.yolo.ui.activity

/**
 * Same rule: 60.0 itself stays text colour, while 60.1 turns high.
 */
internal object TempColorOver60Second : (Double) -> Int {
    override fun invoke(it: Double) =
        if (it > 60.0) EvxControlActivity.COLOR_HIGH_TEMP else EvxControlActivity.COLOR_TEXT
}
