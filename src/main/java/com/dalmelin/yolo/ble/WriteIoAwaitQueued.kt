/*
 * Callback that hands a write's success flag to a suspended awaiter, skipping the resume once the
 * continuation is cancelled or already resumed.
 */
package com.dalmelin.yolo.ble

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class WriteIoAwaitQueued(
    private val cont: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (cont.isActive) cont.resume(ok)
    }
}
