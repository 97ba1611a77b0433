package com.dalmelin.yolo.ble

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the deferred completes. A deferred that never completes blocks the caller until
 * it is cancelled.
 */
internal suspend fun awaitWriteBytesStatus(deferred: CompletableDeferred<Int>): Int = deferred.await()
