package com.dalmelin.yolo.ui.activity

/**
 * The bound is inclusive, so 10.0 itself and everything below it gets flagged (any negative value too), while
 * 10.01 keeps the text colour.
 */
internal object CurrentColorUnder10 : (Double) -> Int {
    override fun invoke(it: Double) =
        if (it <= 10.0) EvxControlActivity.COLOR_HIGH_CUR else EvxControlActivity.COLOR_TEXT
}
