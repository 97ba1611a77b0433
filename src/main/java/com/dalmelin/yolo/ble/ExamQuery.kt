/*
 * Sends one delayed exam query; the pending flag clears either way, and only a successful send is
 * followed by the timeout wait and cache flush.
 */
package com.dalmelin.yolo.ble

import kotlinx.coroutines.delay

/**
 * 考试数据查询
 *
 * 延时 1.5 秒后发送查询；发送失败则清除待查标记并返回，
 * 发送成功则再等 2 秒，清除待查标记并回补缓存的考试数据
 */
internal suspend fun runExamQuery() {
  delay(1500L)
  if (!EvxBleManager.commander.sendExamGet()) {
    EvxBleManager.examQueryPending = false
    return
  }
  delay(EvxBleManager.EXAM_QUERY_TIMEOUT_MS)
  EvxBleManager.examQueryPending = false
  EvxBleManager.flushExamCache()
}
