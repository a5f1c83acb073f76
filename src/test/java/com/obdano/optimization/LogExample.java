/*
 * Drives LogReportManager once through each public entry point, with a token and a user id stored,
 * then waits for the server to record two uploads.
 */
package com.obdano.optimization;

import com.obdano.optimization.logreport.LogAdType;
import com.obdano.optimization.logreport.LogInnerType;
import com.obdano.optimization.logreport.LogReportManager;
import com.sen.basic.base.BaseApplication;
import com.sen.basic.util.SPUtils;

import org.junit.Test;

/**
 * The README's example, not part of the test run: the calls that the rest of the app makes, whose
 * records and headers the stand-in log server prints.
 */
public class LogExample extends LogServerTestBase {

    @Test
    public void run() throws Exception {
        SPUtils.put(BaseApplication.context, "huosuqluser_token", "example-token");
        SPUtils.put(BaseApplication.context, "huosuqluser_uid", "example-user");
        // Marks the OAID lookup as finished, which opens the gate that otherwise keeps the timer
        // from uploading.
        LogReportManager.INSTANCE.setGetUserOaidFinish(true);

        LogReportManager.INSTANCE.sendInnerEvent(LogInnerType.K_ALIVE, "{\"page\":\"home\"}");
        LogReportManager.INSTANCE.sendAdEvent(LogAdType.SPLASH, LogReportManager.adShow, "splash", "placement-1");
        LogReportManager.INSTANCE.upAlive(BaseApplication.context);
        LogReportManager.INSTANCE.refreshCrashData(BaseApplication.context);
        // Keeps running the main looper for up to about 10 s until two uploads have arrived.
        awaitMain(() -> server.uploads.size() == 2);
    }
}
