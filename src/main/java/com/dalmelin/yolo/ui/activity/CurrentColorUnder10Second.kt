package com.dalmelin.yolo.ui.activity

/**
 * Flags 10.0 and any negative value, while 10.01 keeps the text colour.
 */
internal object CurrentColorUnder10Second : (Double) -> Int {
    override fun invoke(it: Double) =
        if (it <= 10.0) EvxControlActivity.COLOR_HIGH_CUR else EvxControlActivity.COLOR_TEXT
}
