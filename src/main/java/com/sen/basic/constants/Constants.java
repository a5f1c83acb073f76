/*
 * Process-wide values read by other code; LOG_HOST is fixed once, when this class first loads.
 */
package com.sen.basic.constants;

public class Constants {

    //首次启动后由应用置为true
    public static boolean notFirst = false;

    //日志服务器地址，可用系统属性 log.host 改指
    public static String LOG_HOST = System.getProperty("log.host", "http://localhost:8731/");
}
