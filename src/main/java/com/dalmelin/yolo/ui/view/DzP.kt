package com.dalmelin.yolo.ui.view

/** 扇形标签文字位置 + 颜色。 */
class DzP(val x: Float, val y: Float, val name: String, val rgb: Int)
