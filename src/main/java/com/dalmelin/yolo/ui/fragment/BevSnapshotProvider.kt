/*
 * Acts as a plain function that returns a BevEngine snapshot only once AttitudeTracker.latest() is
 * non-null; before that it returns null.
 */
package com.dalmelin.yolo.ui.fragment

import com.dalmelin.yolo.util.BevEngine

/** BEV 快照提供者：AttitudeTracker 尚无数据时返回 null */
class BevSnapshotProvider(private val engine: BevEngine) : () -> BevEngine.BevSnapshot? {
    override fun invoke(): BevEngine.BevSnapshot? =
        if (com.dalmelin.yolo.util.AttitudeTracker.latest() != null) engine.snapshot() else null
}
