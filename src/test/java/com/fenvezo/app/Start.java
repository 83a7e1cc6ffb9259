/*
 * Replays a JSON array of steps against a Host started on the data folder. A step with a plugin
 * key becomes a bridge call; any other step names a host action such as placing a widget, granting
 * a permission or running work. After each step it prints only what changed: new bridge payloads,
 * newly posted notifications, started activities and the widget's text when it differs from last
 * time. An unknown host action stops the run with an exception.
 */
package com.fenvezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app in its host on the steps file -Dsteps, the stub serving
 * the data folder -Ddata, and prints what each step brings about.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    // Both data and steps come from system properties; if either is unset, File or Path.of throws
    // NullPointerException.
    Host host = new Host(new File(System.getProperty("data")));
    NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
    Set<Notification> posted = new HashSet<>();
    // answers() always returns every payload since start, so this index marks where the unprinted
    // ones begin.
    int printed = 0;
    String shown = "";
    JSONArray steps = new JSONArray(Files.readString(Path.of(System.getProperty("steps"))));
    for (int i = 0; i < steps.length(); i++) {
      JSONObject step = steps.getJSONObject(i);
      System.out.println("> " + step);
      if (step.has("plugin")) {
        JSONObject options = step.optJSONObject("options");
        // A step without options is sent as an empty object.
        host.call(step.getString("plugin"), step.getString("method"), options == null ? "{}" : options.toString());
      } else {
        switch (step.getString("host")) {
          case "placeWidget": host.placeWidget(); break;
          case "removeWidget": host.removeWidget(); break;
          case "grantNotifications": shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); break;
          case "allowInstalls": shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true); break;
          case "runWork":
            // runWork returns each item's info from before it ran, so the info is read again by id
            // to print its state and attempts afterwards.
            for (WorkInfo info : host.runWork()) {
              WorkInfo after = host.work().getWorkInfoById(info.getId()).get();
              System.out.println("  work " + after.getTags() + " " + after.getState() + " attempts " + after.getRunAttemptCount());
            }
            break;
          default: throw new IllegalArgumentException("unknown host step " + step);
        }
      }
      List<JSONObject> answers = host.answers();
      for (; printed < answers.size(); printed++) {
        JSONObject answer = answers.get(printed);
        // Payloads with save set are listener events; the rest are answers to calls.
        System.out.println((answer.optBoolean("save") ? "  event " : "  answer ") + answer);
      }
      for (Notification note : shadowOf(notifications).getAllNotifications()) {
        // The set holds notifications already printed; add returns false for those, so each is
        // printed once.
        if (!posted.add(note)) continue;
        System.out.println("  notification " + note.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
          + note.extras.getCharSequence(Notification.EXTRA_TEXT) + " | tap " + shadowOf(note.contentIntent).getSavedIntent().getData());
      }
      // Drains the queue of started activities so each is printed once.
      for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
        System.out.println("  activity " + started.getAction() + " " + started.getData());
      }
      // The widget is summarised as its update stamp plus its rows, or empty when none is placed;
      // only a change is printed, an empty one as removed.
      String widget = host.widgetPlaced() ? host.updated() + " " + host.rows() : "";
      if (!widget.equals(shown)) System.out.println("  widget " + (widget.isEmpty() ? "removed" : widget));
      shown = widget;
    }
  }
}
