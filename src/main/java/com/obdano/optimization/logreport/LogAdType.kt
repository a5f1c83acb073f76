package com.obdano.optimization.logreport

/**
 * 广告位类型
 */
enum class LogAdType(val adcode: String, val adtype: String) {
    //开屏广告
    SPLASH("A0101", "splash")
}
