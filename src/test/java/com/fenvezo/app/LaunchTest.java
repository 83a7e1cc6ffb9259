/*
 * Starts the app once through Host and checks that AlertBridge, AppUpdate, WidgetBridge and
 * Preferences each answer a simple call with success, showing the bridge registered all four.
 */
package com.fenvezo.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void bridgeStartsWithTheAppsPlugins() throws Exception {
    Host host = new Host();
    assertTrue(host.call("AlertBridge", "deviceInfo", "{}").getBoolean("success"));
    assertTrue(host.call("AppUpdate", "playStatus", "{}").getBoolean("success"));
    assertTrue(host.call("WidgetBridge", "installed", "{}").getBoolean("success"));
    assertTrue(host.call("Preferences", "keys", "{}").getBoolean("success"));
  }
}
