/*
 * Exercises the AlertBridge plugin the way the web page calls it: Host posts each call over the
 * bridge and waits for its answer. The tests then read back the alert inbox preferences and
 * WorkManager's unique work to see what a call stored, scheduled or cancelled. One test also runs
 * the periodic check against a served inbox file with notification permission granted. Each test
 * gets a new Host, so preferences, work and served files start empty.
 */
package com.fenvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.work.WorkInfo;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertBridgeTest {
  /**
   * Rebuilt by start before every test.
   */
  private Host host;

  @Before
  public void start() throws Exception {
    host = new Host();
  }

  private JSONObject call(String method, String options) throws Exception {
    return host.call("AlertBridge", method, options);
  }

  /**
   * Holds the endpoint, the enabled flag and the shown ids that the bridge writes; mode 0 is
   * private.
   */
  private SharedPreferences inbox() {
    return host.app.getSharedPreferences("fenvezo_alert_inbox", 0);
  }

  /**
   * Blocks on WorkManager's future and yields an empty list when nothing was ever enqueued under
   * the name.
   */
  private List<WorkInfo> work(String name) throws Exception {
    return host.work().getWorkInfosForUniqueWork(name).get();
  }

  @Test
  public void hasGoogleServicesAnswersWhatPlayServicesSays() throws Exception {
    // Robolectric's device has no Play services.
    assertFalse(call("hasGoogleServices", "{}").getJSONObject("data").getBoolean("available"));
  }

  @Test
  public void configureStoresAndSchedulesOrCancelsTheCheck() throws Exception {
    // Enabling stores the endpoint and enqueues the periodic check; disabling cancels that same
    // unique work, so get(0) still finds it, now CANCELLED.
    call("configure", "{apiBase: 'https://www.coinprices.example', endpoint: 'e1', enabled: true}");
    assertEquals("e1", inbox().getString("endpoint", ""));
    assertEquals(WorkInfo.State.ENQUEUED, work("alert-inbox-periodic").get(0).getState());
    call("configure", "{apiBase: 'https://www.coinprices.example', endpoint: 'e1', enabled: false}");
    assertEquals(WorkInfo.State.CANCELLED, work("alert-inbox-periodic").get(0).getState());
  }

  @Test
  public void checkNowEnqueuesOnlyWithAnEndpoint() throws Exception {
    // Before any configure there is no endpoint, so nothing is enqueued; a configure carrying only
    // an endpoint is enough for checkNow to enqueue.
    call("checkNow", "{}");
    assertTrue(work("alert-inbox-once").isEmpty());
    call("configure", "{endpoint: 'e1'}");
    call("checkNow", "{}");
    assertEquals(WorkInfo.State.ENQUEUED, work("alert-inbox-once").get(0).getState());
  }

  @Test
  public void markShownKeepsNonEmptyStringIdsAndTheCheckSkipsThem() throws Exception {
    // Of the five ids only 'a1' and 'a2' are non-empty strings; the empty string, the number 5 and
    // null are dropped, leaving 2.
    call("markShown", "{ids: ['a1', '', 5, null, 'a2']}");
    JSONObject shown = new JSONObject(inbox().getString("shown", ""));
    assertEquals(2, shown.length());
    // The inbox lists a1, a2 and a3; since a1 and a2 are already shown, the single notification
    // must be a3's, tagged price-alert-a3 with id 0.
    Host.serve("inbox/e1.json", "{items: [{id: 'a1'}, {id: 'a2'}, {id: 'a3'}]}".getBytes());
    shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    call("configure", "{apiBase: 'https://www.coinprices.example', endpoint: 'e1', enabled: true}");
    // Runs the periodic check that configure just enqueued and waits for it to finish.
    host.runWork();
    NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    assertTrue(shadowOf(notifications).getNotification("price-alert-a3", 0) != null);
  }

  @Test
  public void openAppSettingsStartsTheAppDetailsPage() throws Exception {
    call("openAppSettings", "{}");
    Intent started = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    assertEquals("package:com.fenvezo.app", started.getDataString());
  }

  @Test
  public void openBatterySettingsFallsBackToTheAppDetailsPage() throws Exception {
    // Robolectric starts any intent by default, so the battery optimization page opens first.
    call("openBatterySettings", "{}");
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    // A device with no battery page, only the app details page.
    shadowOf(host.app).checkActivities(true);
    ResolveInfo details = new ResolveInfo();
    details.activityInfo = new ActivityInfo();
    details.activityInfo.packageName = "com.android.settings";
    details.activityInfo.name = "AppDetails";
    shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
      new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.fenvezo.app")), details);
    // The call still succeeds because the bridge falls back to the app details page.
    assertTrue(call("openBatterySettings", "{}").getBoolean("success"));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
  }

  @Test
  public void deviceInfoGivesManufacturerAndSdk() throws Exception {
    // The answer's data carries Build.MANUFACTURER and the SDK level as a number.
    JSONObject data = call("deviceInfo", "{}").getJSONObject("data");
    assertEquals(Build.MANUFACTURER, data.getString("manufacturer"));
    assertEquals(35, data.getInt("sdk"));
  }
}
