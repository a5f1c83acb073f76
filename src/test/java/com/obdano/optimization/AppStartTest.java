/*
 * Under Robolectric the manifest's Application exists before the test runs, and the test checks
 * that App.instance and BaseApplication.context both hold that same object.
 */
package com.obdano.optimization;

import static org.junit.Assert.assertSame;

import com.sen.basic.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void androidCreatesTheManifestsApp() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.instance);
        assertSame(app, BaseApplication.context);
    }
}
