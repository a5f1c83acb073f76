/*
 * Probes for root by running su with a command that just exits; only a zero exit code within the
 * wait counts as granted.
 */
package com.obdano.optimization.manager;

import java.util.concurrent.TimeUnit;

public class MyDeviceInfoManager {

    /**
     * Whether su grants root. Its input is closed and it gets 2 s, so it never waits on a prompt.
     */
    public static boolean upgradeRootPermission() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"su", "-c", "exit"});
            process.getOutputStream().close();
            return process.waitFor(2, TimeUnit.SECONDS) && process.exitValue() == 0;
        } catch (Exception e) {
            // A device without a su binary makes exec throw, which ends here as false.
            return false;
        } finally {
            if (process != null) {
                // destroy also ends an su still running after the timeout, so no child process
                // outlives the call.
                process.destroy();
            }
        }
    }
}
