package com.cysavia.main.android;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests hosted by Robolectric, with the update server stand-in publishing the installed version;
 * the activities a test starts are closed after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void publishTheInstalledVersion() throws Exception {
        Harness.setUp();
    }

    @After
    public void closeActivities() {
        Harness.cleanup();
    }
}
