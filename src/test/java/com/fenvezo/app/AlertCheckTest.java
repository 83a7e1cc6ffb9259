/*
 * Runs the alert inbox check end to end. Each test serves an inbox file for endpoint e1, may grant
 * notification permission, enables polling with AlertBridge.configure and lets Host run the due
 * work. Assertions then read the posted notifications, the shown-ids map in the inbox preferences,
 * and the periodic work's state and run attempt count. Those two values tell a normal run, a retry
 * and a stop apart.
 */
package com.fenvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlertCheckTest {
  private static final String SITE = "https://www.coinprices.example";
  /**
   * Milliseconds in a day; 8 * DAY is past the one-week pruning age and DAY is within it.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  private Host host;
  private ShadowNotificationManager notifications;
  private SharedPreferences prefs;

  @Before
  public void start() throws Exception {
    host = new Host();
    notifications = shadowOf(host.app.getSystemService(NotificationManager.class));
    prefs = host.app.getSharedPreferences("fenvezo_alert_inbox", 0);
  }

  /** Configures polling for endpoint e1, whose inbox answers inbox, and lets the check run. */
  private WorkInfo check(String apiBase, String inbox, boolean allowed) throws Exception {
    // A null inbox writes no file, so the stub has nothing to serve for e1.
    if (inbox != null) Host.serve("inbox/e1.json", inbox.getBytes());
    if (allowed) shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    host.call("AlertBridge", "configure", new JSONObject().put("apiBase", apiBase).put("endpoint", "e1").put("enabled", true).toString());
    host.runWork();
    // The periodic work after the run: state CANCELLED means polling stopped, and a run attempt
    // count of 1 means the check asked to retry.
    return host.work().getWorkInfosForUniqueWork("alert-inbox-periodic").get().get(0);
  }

  private JSONObject shown() throws Exception {
    // Defaults to an empty map when nothing has been recorded yet.
    return new JSONObject(prefs.getString("shown", "{}"));
  }

  @Test
  public void newItemsBecomeNotificationsThatOpenTheSite() throws Exception {
    // apiBase ends in /api, but a1's relative url is resolved against the site root, and a2's
    // off-site url is replaced by the site root.
    check(SITE + "/api", "{items: [{id: 'a1', title: 'BTC', body: 'above 70k', url: '/coin/bitcoin'},"
      + " {id: 'a2', title: 'ETH', body: 'below 3k', url: 'https://elsewhere.example/'}], active: 1}", true);
    assertEquals(2, notifications.getAllNotifications().size());
    Notification first = notifications.getNotification("price-alert-a1", 0);
    assertEquals("BTC", first.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("above 70k", first.extras.getString(Notification.EXTRA_TEXT));
    // Every alert posts on the price_alerts channel, which the check creates with the visible name
    // asserted next.
    assertEquals("price_alerts", first.getChannelId());
    assertEquals("Price alerts", host.app.getSystemService(NotificationManager.class).getNotificationChannel("price_alerts").getName());
    Intent tap = shadowOf(first.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals(SITE + "/coin/bitcoin", tap.getDataString());
    assertEquals(SITE + "/", shadowOf(notifications.getNotification("price-alert-a2", 0).contentIntent).getSavedIntent().getDataString());
  }

  @Test
  public void postsOnlyToTheSite() throws Exception {
    // The stub would answer any host; the check must not ask it.
    assertEquals(0, check("https://elsewhere.example", "{items: [{id: 'a1'}]}", true).getRunAttemptCount());
    assertEquals(0, notifications.getAllNotifications().size());
    assertEquals(0, shown().length());
  }

  @Test
  public void shownIdsAreSkippedAndPrunedAfterAWeek() throws Exception {
    long now = System.currentTimeMillis();
    // Seeds two shown ids: 'old' from 8 days ago and 'recent' from 1 day ago. After the check
    // 'old' is pruned, 'recent' keeps its timestamp and is not notified again, and 'new' is both
    // notified and recorded.
    prefs.edit().putString("shown", new JSONObject().put("old", now - 8 * DAY).put("recent", now - DAY).toString()).apply();
    check(SITE, "{items: [{id: 'recent'}, {id: 'new'}]}", true);
    assertEquals(1, notifications.getAllNotifications().size());
    assertTrue(notifications.getNotification("price-alert-new", 0) != null);
    JSONObject shown = shown();
    assertFalse(shown.has("old"));
    assertEquals(now - DAY, shown.getLong("recent"));
    assertTrue(shown.has("new"));
  }

  @Test
  public void idsAreRecordedWithoutNotifyingWhenNotAllowed() throws Exception {
    // Without POST_NOTIFICATIONS the id is still recorded as shown, so a later check skips it.
    check(SITE, "{items: [{id: 'a1'}]}", false);
    assertEquals(0, notifications.getAllNotifications().size());
    assertTrue(shown().has("a1"));
  }

  @Test
  public void inactiveStopsPolling() throws Exception {
    // An answer with active 0 cancels the periodic work and stores enabled as false.
    assertEquals(WorkInfo.State.CANCELLED, check(SITE, "{items: [], active: 0}", true).getState());
    assertFalse(prefs.getBoolean("enabled", true));
  }

  @Test
  public void failedAnswerRetries() throws Exception {
    // No inbox for e1: the stub answers 404.
    assertEquals(1, check(SITE, null, true).getRunAttemptCount());
  }
}
