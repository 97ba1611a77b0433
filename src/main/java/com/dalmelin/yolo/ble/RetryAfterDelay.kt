/*
 * Suspending retry step: waits delayMs, then calls EvxBleManager.retryConnect; cancelling during
 * the wait skips the retry.
 */
package com.dalmelin.yolo.ble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class RetryAfterDelay(
    private val delayMs: Long,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMs)
        EvxBleManager.retryConnect()
    }
}
