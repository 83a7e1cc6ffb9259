/*
 * Polls a server in the background for alert items and turns new ones into system notifications.
 * configure saves apiBase, endpoint and the enabled flag in private SharedPreferences, then starts
 * or cancels a unique 15-minute periodic Check job. checkNow queues a one-off Check instead.
 * Check.doWork reads those preferences, POSTs the endpoint to the inbox URL, and passes the
 * returned items to show, which notifies only for ids not yet in the "shown" map. That map is a
 * JSON object of id to millisecond timestamp. markShown writes to it as well, and both writers
 * rewrite it while holding the Check.class lock.
 */
package com.fenvezo.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local storage/scheduling for server-delivered alert notifications. */
public final class AlertInbox {
  /**
   * The same id is used to create the channel in ensureChannel and to post notifications in
   * notify.
   */
  static final String CHANNEL_ID = "price_alerts";

  private static final String PREFS = "fenvezo_alert_inbox";
  private static final String SITE = "https://www.coinprices.example";
  // Shown ids are forgotten after a week.
  private static final long KEEP_SHOWN_MS = 7L * 24 * 60 * 60 * 1000;
  /**
   * These unique work names let the enqueue-unique calls and cancelUniqueWork find the same job
   * again.
   */
  private static final String PERIODIC = "alert-inbox-periodic";
  private static final String ONCE = "alert-inbox-once";

  private AlertInbox() {}

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Work built with these constraints waits until the device has a connected network.
   */
  private static Constraints online() {
    return new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();
  }

  static void configure(Context context, String apiBase, String endpoint, boolean enabled) {
    prefs(context).edit()
      .putString("apiBase", apiBase)
      .putString("endpoint", endpoint)
      .putBoolean("enabled", enabled)
      .apply();
    WorkManager work = WorkManager.getInstance(context);
    // With an empty endpoint there is nothing to poll, so any existing schedule is cancelled even
    // when enabled is true.
    if (enabled && !endpoint.isEmpty()) {
      PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(Check.class, 15, TimeUnit.MINUTES)
        .setConstraints(online())
        .build();
      // KEEP leaves an existing schedule in place, so calling configure again does not restart the
      // 15-minute timer. 15 minutes is WorkManager's minimum periodic interval.
      work.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request);
    } else {
      work.cancelUniqueWork(PERIODIC);
    }
  }

  static void checkNow(Context context) {
    // Without a stored endpoint nothing is queued, and the method returns silently.
    if (prefs(context).getString("endpoint", "").isEmpty()) return;
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(Check.class)
      .setConstraints(online())
      .build();
    // REPLACE cancels a one-off check that is still pending and queues this one, so rapid calls
    // collapse into a single run.
    WorkManager.getInstance(context).enqueueUniqueWork(ONCE, ExistingWorkPolicy.REPLACE, request);
  }

  /**
   * Stores id to time in ms, so the worker skips these ids until they age out. The lock is
   * Check.class, the one Check.show holds while it rewrites the same map.
   */
  static void markShown(Context context, List<String> ids) {
    synchronized (Check.class) {
      try {
        // A missing map starts as "{}". If parsing fails, the catch drops the whole update.
        JSONObject shown = new JSONObject(prefs(context).getString("shown", "{}"));
        long now = System.currentTimeMillis();
        // An id that is already present only has its timestamp refreshed.
        for (String id : ids) shown.put(id, now);
        prefs(context).edit().putString("shown", shown.toString()).apply();
      } catch (Exception ignored) {}
    }
  }

  static void ensureChannel(Context context) {
    // Notification channels exist only from API 26 (O). Earlier versions skip this method.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // If the channel already exists the method returns, so the name, description and importance
    // set below apply only when the channel is first created.
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      context.getString(R.string.alert_channel_name),
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription(context.getString(R.string.alert_channel_description));
    manager.createNotificationChannel(channel);
  }

  /**
   * WorkManager runs this worker for both the periodic request and the one-off request.
   */
  public static class Check extends Worker {
    public Check(Context context, WorkerParameters parameters) {
      super(context, parameters);
    }

    @Override
    public Result doWork() {
      Context context = getApplicationContext();
      SharedPreferences prefs = prefs(context);
      String apiBase = prefs.getString("apiBase", "");
      String endpoint = prefs.getString("endpoint", "");
      // Unconfigured prefs, or an apiBase that does not begin with SITE, end the run with success
      // rather than retry. No request is sent, and no retry loop starts.
      if (apiBase.isEmpty() || endpoint.isEmpty() || !apiBase.startsWith(SITE)) {
        return Result.success();
      }

      try {
        // The request body is {"endpoint": <stored endpoint>}, posted to apiBase plus
        // "/v1/alerts/inbox".
        JSONObject response = post(apiBase + "/v1/alerts/inbox", new JSONObject().put("endpoint", endpoint));
        JSONArray items = response.optJSONArray("items");
        // A missing items array counts as empty. show still prunes and rewrites the shown map in
        // that case.
        show(context, items == null ? new JSONArray() : items);
        // The server reports the subscription inactive; stop polling.
        if (response.optInt("active", 1) == 0) {
          // The stored flag is cleared along with the schedule. Polling resumes only after
          // configure is called again with enabled true.
          prefs(context).edit().putBoolean("enabled", false).apply();
          WorkManager.getInstance(context).cancelUniqueWork(PERIODIC);
        }
        return Result.success();
      } catch (Exception ignored) {
        // Any failure leads to a retry, so WorkManager runs the job again with backoff. This
        // covers network errors, non-200 status codes, bad JSON and exceptions thrown inside show.
        return Result.retry();
      }
    }

    /**
     * Sends the body as UTF-8 JSON and returns the parsed response object. Any status other than
     * 200 throws, including other 2xx codes. The finally block disconnects on every path.
     */
    private static JSONObject post(String urlText, JSONObject body) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
      try {
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("content-type", "application/json");
        connection.setRequestProperty("accept", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode waits for the server's reply after the request body has been fully
        // written and closed.
        int statusCode = connection.getResponseCode();
        if (statusCode != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + statusCode);

        StringBuilder json = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          connection.getInputStream(),
          StandardCharsets.UTF_8
        ))) {
          String line;
          while ((line = reader.readLine()) != null) json.append(line);
        }
        // readLine strips line breaks before the text is joined. JSON parsing does not depend on
        // them.
        return new JSONObject(json.toString());
      } finally {
        connection.disconnect();
      }
    }

    /**
     * Locks Check.class, as markShown does, so neither write loses the other's ids. Entries older
     * than KEEP_SHOWN_MS are pruned first, and an entry with no timestamp reads as 0 and is pruned
     * too. An id pruned after 8 days would notify again if the server still returns it.
     */
    private static synchronized void show(Context context, JSONArray items) throws Exception {
      SharedPreferences prefs = prefs(context);
      JSONObject shown = new JSONObject(prefs.getString("shown", "{}"));
      long now = System.currentTimeMillis();
      Iterator<String> keys = shown.keys();
      while (keys.hasNext()) {
        if (now - shown.optLong(keys.next(), 0) > KEEP_SHOWN_MS) keys.remove();
      }

      // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU). Older
      // versions treat notification permission as granted.
      boolean canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED;
      if (canNotify) ensureChannel(context);

      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        String id = item.optString("id", "");
        if (id.isEmpty() || shown.has(id)) continue;
        if (canNotify) notify(context, id, item.optString("title", ""), item.optString("body", ""), item.optString("url", "/"));
        // Ids are recorded even when canNotify is false. Items that arrive while permission is
        // denied therefore stay unnotified until their entry ages out.
        shown.put(id, now);
      }
      // The whole map is written once, after pruning and every new id have been applied.
      prefs.edit().putString("shown", shown.toString()).apply();
    }

    private static void notify(Context context, String id, String title, String body, String path) {
      // A path that starts with "/" is appended to SITE, so "/coin/x" opens SITE + "/coin/x". Any
      // other path, such as a full URL, opens SITE + "/".
      String target = path.startsWith("/") ? SITE + path : SITE + "/";
      // Naming MainActivity explicitly sends the VIEW link into this app rather than to other apps
      // that could handle the URL.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target), context, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The id's hash is the request code. FLAG_IMMUTABLE sets the mutability that Android 12 and
      // later require every PendingIntent to declare.
      PendingIntent pending = PendingIntent.getActivity(
        context,
        id.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setColor(0xFFF7D049)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setAutoCancel(true)
        .setContentIntent(pending);
      try {
        // The tag is built from the alert id, so a repeated id replaces its own notification while
        // different ids stack.
        NotificationManagerCompat.from(context).notify("price-alert-" + id, 0, builder.build());
      } catch (SecurityException ignored) {
        // Permission can be revoked between the preflight and Android's final decision.
      }
    }
  }
}
