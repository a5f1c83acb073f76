/*
 * Posts runnables to a Handler on the main looper, so they run later on the main thread, in the
 * order they were posted.
 */
package com.sen.basic.util;

import android.os.Handler;
import android.os.Looper;

public class OutAppHandlerUtil {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runInMainTheard(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
