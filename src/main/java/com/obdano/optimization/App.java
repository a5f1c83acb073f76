/*
 * Keeps the running Application in the static instance, set only after the base class has stored
 * its own static context.
 */
package com.obdano.optimization;

import com.sen.basic.base.BaseApplication;

public class App extends BaseApplication {

    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
