/*
 * Base Application that publishes itself as a static context once onCreate runs, for code that has
 * no context of its own.
 */
package com.sen.basic.base;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
