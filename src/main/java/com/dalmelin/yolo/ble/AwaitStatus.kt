package com.dalmelin.yolo.ble

import kotlinx.coroutines.CompletableDeferred

/**
 * 等待 GATT 操作回调给出的 status
 */
internal suspend fun awaitStatus(deferred: CompletableDeferred<Int>): Int {
  // Suspends until completed; with no timeout, an unanswered operation waits forever.
  return deferred.await()
}
