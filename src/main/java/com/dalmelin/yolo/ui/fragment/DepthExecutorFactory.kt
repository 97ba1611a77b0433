/*
 * Each call returns a new single-thread executor, so its tasks run in sequence.
 */
package com.dalmelin.yolo.ui.fragment

/** depthExecutor 的单线程执行器工厂 */
object DepthExecutorFactory : () -> java.util.concurrent.ExecutorService {
    override fun invoke(): java.util.concurrent.ExecutorService =
        java.util.concurrent.Executors.newSingleThreadExecutor()
}
