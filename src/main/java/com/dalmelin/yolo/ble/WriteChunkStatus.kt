package com.dalmelin.yolo.ble

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the chunk write status is delivered; cancellation ends the wait.
 */
internal suspend fun awaitWriteChunkStatus(deferred: CompletableDeferred<Int>): Int = deferred.await()
