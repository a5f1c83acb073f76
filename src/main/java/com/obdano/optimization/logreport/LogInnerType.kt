package com.obdano.optimization.logreport

/**
 * 主动日志类型
 */
enum class LogInnerType(val type: String, val ocode: String, val otype: String) {
    //心跳
    K_ALIVE("K0101", "alive", "inner")
}
