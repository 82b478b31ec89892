/*
 * Checks under Robolectric that the app's resources load, by reading the app_name string and
 * expecting "Groups".
 */
package com.gardatra.groups;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void resourcesLoad() {
        assertEquals("Groups", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
