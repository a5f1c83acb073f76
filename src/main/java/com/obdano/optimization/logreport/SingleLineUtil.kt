/*
 * Holds one process-wide single-thread executor, so tasks handed to single run one at a time, in
 * submission order.
 */
package com.obdano.optimization.logreport

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 单线程池，日志写入排队执行
 */
class SingleLineUtil private constructor() {

    val single: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {
        private val instance = SingleLineUtil()

        fun getInstance(): SingleLineUtil? = instance
    }
}
