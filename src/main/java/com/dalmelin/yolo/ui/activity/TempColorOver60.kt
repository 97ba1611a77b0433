package com.dalmelin.yolo.ui.activity

/**
 * Strictly above 60.0 turns high (60.1 does). Exactly 60.0 keeps the text colour.
 */
internal object TempColorOver60 : (Double) -> Int {
    override fun invoke(it: Double) =
        if (it > 60.0) EvxControlActivity.COLOR_HIGH_TEMP else EvxControlActivity.COLOR_TEXT
}
