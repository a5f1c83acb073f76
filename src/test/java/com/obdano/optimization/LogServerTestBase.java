/*
 * Base class for tests against the log server. Before each test it resets LogReportManager's
 * static mCrashTimer, lastUpTime and both gate flags, clears notFirst, refreshes BaseHeadInfo's
 * cached values, and starts a server on LOG_HOST's port. After each test it stops the server.
 */
package com.obdano.optimization;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdano.optimization.base.BaseHeadInfo;
import com.obdano.optimization.logreport.LogReportManager;
import com.sen.basic.constants.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import logserver.LogServer;

/**
 * Runs each test against the stand-in log server, with LogReportManager as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LogServerTestBase {

    protected LogServer server;

    @Before
    public void newProcess() throws Exception {
        // the sandbox keeps statics across tests, a new process would not
        setPrivate("mCrashTimer", null);
        setPrivate("lastUpTime", 0L);
        LogReportManager.INSTANCE.setCanSkipOaid(false);
        LogReportManager.INSTANCE.setGetUserOaidFinish(false);
        Constants.notFirst = false;
        BaseHeadInfo.refreshHeaderValue();
        startLogServer();
    }

    /**
     * Writes a private static field of LogReportManager by name; a renamed field makes every test
     * fail here with NoSuchFieldException.
     */
    private static void setPrivate(String name, Object value) throws Exception {
        Field field = LogReportManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void startLogServer() throws Exception {
        // The port comes from LOG_HOST, so the server listens where ApiModel's client sends.
        server = new LogServer(URI.create(Constants.LOG_HOST).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as results come back from the I/O thread. */
    protected static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Each round runs the main-looper tasks due now, then sleeps 10 ms, so 1000 rounds
            // give about 10 s before the test fails.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met within 10 s");
    }
}
