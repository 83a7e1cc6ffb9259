package com.fenvezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import site.SiteStub;

/**
 * Does the device's part under Robolectric: starts the app as Android does, posts the site's web
 * calls to the bridge, places and removes the widget as a launcher does, and runs WorkManager's
 * work as the system does. The site's servers are the stub in stubs/.
 */
final class Host {
  /** The tests' data folder for the stub. */
  static final File SITE = new File("target/site");
  private static boolean stubStarted;

  /** The WebView's evaluated scripts, where the bridge's answers arrive. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      synchronized (scripts) {
        scripts.add(script);
      }
    }
  }

  final Application app = RuntimeEnvironment.getApplication();
  private final MessageHandler bridge;
  private final List<Integer> widgets = new ArrayList<>();
  private int nextCallback;
  private int nextWidget;

  /** Starts the app with the stub serving an emptied SITE folder. */
  Host() throws Exception {
    this(SITE);
    SITE.mkdirs();
    Files.walk(SITE.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
  }

  /** Writes a file for the stub to serve. */
  static void serve(String path, byte[] content) throws Exception {
    File file = new File(SITE, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
  }

  Host(File data) throws Exception {
    if (!stubStarted) {
      SiteStub.start(data);
      stubStarted = true;
    }
    synchronized (Page.scripts) {
      Page.scripts.clear();
    }
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.43";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // A new process: no app initializers, WorkManager or FileProvider paths yet, then the
    // manifest's providers.
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    WorkManagerImpl.setDelegate(null);
    for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
      Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
  }

  /** Posts a web call as the site's code does and returns its answer, or null for addListener. */
  JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(post(plugin, method, options), method);
  }

  String post(String plugin, String method, String options) throws Exception {
    String id = String.valueOf(++nextCallback);
    bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
      .put("methodName", method).put("options", new JSONObject(options)).toString());
    return id;
  }

  JSONObject answer(String id, String method) throws Exception {
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      idle();
      for (JSONObject answer : answers()) {
        if (answer.getString("callbackId").equals(id) && !answer.optBoolean("save")) return answer;
      }
      if (method.equals("addListener")) return null;
    }
    throw new AssertionError("no answer to call " + id + ", " + method);
  }

  /** Every fromNative payload so far, answers and events, in order. */
  List<JSONObject> answers() throws Exception {
    List<JSONObject> out = new ArrayList<>();
    synchronized (Page.scripts) {
      for (String script : Page.scripts) {
        if (script.startsWith("window.Capacitor.fromNative(")) {
          out.add(new JSONObject(script.substring(28, script.length() - 1)));
        }
      }
    }
    return out;
  }

  /** Lets the plugins' thread and then the main thread finish what they were given. */
  void idle() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Places one widget: the launcher binds an id, then the system tells the provider. */
  void placeWidget() throws Exception {
    int id = ++nextWidget;
    shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, new ComponentName(app, PriceWidget.class));
    widgets.add(id);
    if (widgets.size() == 1) tell(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    tell(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
  }

  /** Removes the last placed widget. */
  void removeWidget() throws Exception {
    Integer id = widgets.remove(widgets.size() - 1);
    Map<Integer, ?> bound = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos");
    bound.remove(id);
    tell(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    if (widgets.isEmpty()) tell(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
  }

  /** Delivers a broadcast to the receiver that the manifest names for it. */
  private void tell(Intent intent) throws Exception {
    intent.setComponent(new ComponentName(app, PriceWidget.class));
    for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
    }
    idle();
  }

  boolean widgetPlaced() {
    return !widgets.isEmpty();
  }

  /** The first placed widget as shown. */
  View widget() {
    return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgets.get(0));
  }

  String updated() {
    return text(widget(), R.id.widget_updated);
  }

  /** The widget's visible rows, each as symbol, price and change. */
  List<String> rows() {
    List<String> rows = new ArrayList<>();
    int[][] ids = {
      {R.id.widget_row1, R.id.widget_symbol1, R.id.widget_price1, R.id.widget_change1},
      {R.id.widget_row2, R.id.widget_symbol2, R.id.widget_price2, R.id.widget_change2},
      {R.id.widget_row3, R.id.widget_symbol3, R.id.widget_price3, R.id.widget_change3},
      {R.id.widget_row4, R.id.widget_symbol4, R.id.widget_price4, R.id.widget_change4},
    };
    View widget = widget();
    for (int[] row : ids) {
      if (widget.findViewById(row[0]).getVisibility() != View.VISIBLE) continue;
      rows.add((text(widget, row[1]) + " " + text(widget, row[2]) + " " + text(widget, row[3])).trim());
    }
    return rows;
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  WorkManager work() {
    return WorkManager.getInstance(app);
  }

  /** Runs the work that is due, as the system does once the network is up, and waits for it. */
  List<WorkInfo> runWork() throws Exception {
    WorkManagerImpl work = WorkManagerImpl.getInstance(app);
    List<WorkInfo> due = work.getWorkInfos(WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED)).build()).get();
    for (WorkInfo info : due) work.startWork(info.getId().toString());
    do {
      CountDownLatch started = new CountDownLatch(1);
      work.getWorkTaskExecutor().executeOnBackgroundThread(started::countDown);
      started.await();
      Thread.sleep(5);
      idle();
    } while (work.getProcessor().hasWork());
    return due;
  }
}
