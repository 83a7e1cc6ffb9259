/*
 * Draws a home-screen widget with up to four coin price rows. The Refresh worker builds the coin
 * list from the web layer's stored watchlist and fetches each coin. It runs every 30 minutes and
 * also when a widget update queues it. It hands the results to store, which saves them in this
 * class's own preferences and calls render. render reads only those saved values and the language
 * setting, then redraws every widget instance with RemoteViews, so it needs no network. onEnabled
 * and onDisabled start and cancel the periodic job. refreshNow queues a one-off job that replaces
 * any pending one.
 */
package com.fenvezo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native home-screen widget showing coin prices, refreshed by WorkManager.
 */
public class PriceWidget extends AppWidgetProvider {
  /**
   * SITE is the base for both the price API requests and the links that tapping a row opens.
   */
  private static final String SITE = "https://www.coinprices.example";
  private static final String PREFS = "fenvezo_price_widget";
  // @capacitor/preferences on Android names its backing file "CapacitorStorage".
  private static final String CAPACITOR_PREFS = "CapacitorStorage";
  private static final String PERIODIC = "price-widget-periodic";
  private static final String ONCE = "price-widget-once";

  // Number of rows the widget shows.
  static final int ROWS = 4;
  // Defaults used when the watchlist has fewer than ROWS coins.
  static final String[] FILLERS = {"bitcoin", "ethereum", "solana", "binancecoin", "ripple"};

  /**
   * Text colours for the change column: UP for a rise, DOWN for a fall, FLAT for zero or missing.
   */
  private static final int UP = Color.parseColor("#1FA35A");
  private static final int DOWN = Color.parseColor("#E5484D");
  private static final int FLAT = Color.parseColor("#8A9099");

  /**
   * These four arrays are indexed by row. render reads indexes 0 to ROWS-1 from each, so every
   * array must hold ROWS ids.
   */
  private static final int[] ROW_IDS = {
    R.id.widget_row1, R.id.widget_row2, R.id.widget_row3, R.id.widget_row4,
  };
  private static final int[] SYMBOL_IDS = {
    R.id.widget_symbol1, R.id.widget_symbol2, R.id.widget_symbol3, R.id.widget_symbol4,
  };
  private static final int[] PRICE_IDS = {
    R.id.widget_price1, R.id.widget_price2, R.id.widget_price3, R.id.widget_price4,
  };
  private static final int[] CHANGE_IDS = {
    R.id.widget_change1, R.id.widget_change2, R.id.widget_change3, R.id.widget_change4,
  };

  @Override
  public void onEnabled(Context context) {
    // onEnabled runs when the first widget instance is placed.
    schedule(context);
  }

  @Override
  public void onDisabled(Context context) {
    // Only the periodic job is cancelled. A queued one-off run still checks installed and then
    // returns without fetching.
    WorkManager.getInstance(context).cancelUniqueWork(PERIODIC);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
    // Rendering the cached values first shows something before the network fetch finishes.
    render(context);
    schedule(context);
    refreshNow(context);
  }

  static boolean installed(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // Returns true when at least one widget instance exists.
    return manager.getAppWidgetIds(new ComponentName(context, PriceWidget.class)).length > 0;
  }

  private static Constraints online() {
    return new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();
  }

  static void schedule(Context context) {
    PeriodicWorkRequest request = new PeriodicWorkRequest
      .Builder(Refresh.class, 30, TimeUnit.MINUTES)
      .setConstraints(online())
      .build();
    // KEEP leaves an existing 30-minute schedule untouched, so onUpdate calling schedule
    // repeatedly does not reset it.
    WorkManager.getInstance(context)
      .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request);
  }

  static void refreshNow(Context context) {
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(Refresh.class)
      .setConstraints(online())
      .build();
    // REPLACE collapses repeated refresh requests into a single pending run.
    WorkManager.getInstance(context).enqueueUniqueWork(ONCE, ExistingWorkPolicy.REPLACE, request);
  }

  static void store(Context context, JSONArray items, long updatedAt) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("items", items.toString())
      .putLong("updatedAt", updatedAt)
      .apply();
    // apply updates the in-memory preferences at once, so render already sees the new items.
    render(context);
  }

  // --- watchlist, read from Preferences' own file (no JS round-trip) ---

  static List<String> coinIds(Context context) {
    // A LinkedHashSet keeps insertion order and ignores duplicates. "bitcoin" is always row one.
    Set<String> ids = new LinkedHashSet<>();
    ids.add("bitcoin");
    String raw = context.getSharedPreferences(CAPACITOR_PREFS, Context.MODE_PRIVATE)
      .getString("watchlist", null);
    if (raw != null) {
      try {
        JSONArray list = new JSONArray(raw);
        // Example: the watchlist ["ethereum","bitcoin","Bad!"] adds ethereum. bitcoin is a
        // duplicate and "Bad!" fails the pattern. The fillers then add solana and binancecoin,
        // giving [bitcoin, ethereum, solana, binancecoin].
        for (int i = 0; i < list.length() && ids.size() < ROWS; i++) {
          String id = list.optString(i, "");
          // Ids are limited to lowercase letters, digits and hyphens, 1 to 80 characters. render
          // applies the same pattern before building a link.
          if (id.matches("[a-z0-9-]{1,80}")) ids.add(id);
        }
      } catch (Exception ignored) {}
    }
    // If the watchlist JSON is malformed, the ids read before the failure are kept and the fillers
    // top the list up to ROWS.
    for (String filler : FILLERS) {
      if (ids.size() >= ROWS) break;
      ids.add(filler);
    }
    return new ArrayList<>(ids);
  }

  private static boolean chinese(Context context) {
    String locale = context.getSharedPreferences(CAPACITOR_PREFS, Context.MODE_PRIVATE)
      .getString("locale", null);
    // The web layer stores values JSON-encoded, so the quotes are part of the stored string. Any
    // other value falls back to the device language.
    if ("\"zh\"".equals(locale)) return true;
    if ("\"en\"".equals(locale)) return false;
    return Locale.getDefault().getLanguage().startsWith("zh");
  }

  // --- pure formatting helpers ---

  static String formatPrice(double value) {
    // Examples: 64321.7 gives "$64,322", 12.5 gives "$12.50", and 0.000123 gives "$0.000123".
    // Lowering the maximum to 0 also lowers the minimum.
    NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
    if (value >= 1000) {
      format.setMaximumFractionDigits(0);
    } else if (value >= 1) {
      format.setMinimumFractionDigits(2);
      format.setMaximumFractionDigits(2);
    } else {
      format.setMinimumFractionDigits(2);
      format.setMaximumFractionDigits(6);
    }
    return format.format(value);
  }

  static String formatChange(double value) {
    // Examples: 3.2 gives "+3.20%", -1.5 gives "-1.50%", and 0 gives "0.00%" with no sign.
    return String.format(Locale.US, "%s%.2f%%", value > 0 ? "+" : "", value);
  }

  static void render(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, PriceWidget.class));
    // With no widget instances there is nothing to draw, so the method returns before reading any
    // preferences.
    if (ids.length == 0) return;

    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    boolean chinese = chinese(context);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_prices);

    JSONArray items;
    try {
      // Missing or corrupt stored items become an empty array. The loop then shows only the BTC
      // placeholder row.
      items = new JSONArray(prefs.getString("items", "[]"));
    } catch (Exception ignored) {
      items = new JSONArray();
    }

    for (int i = 0; i < ROWS; i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) {
        // An empty first slot shows a BTC placeholder; later empty slots are hidden.
        views.setViewVisibility(ROW_IDS[i], i == 0 ? View.VISIBLE : View.GONE);
        if (i == 0) {
          views.setTextViewText(SYMBOL_IDS[0], "BTC");
          views.setTextViewText(PRICE_IDS[0], "—");
          views.setTextViewText(CHANGE_IDS[0], "");
        }
        continue;
      }
      // A price or change that Refresh left out reads as NaN. It shows "—" for price or blank for
      // change, in the FLAT colour.
      double price = item.optDouble("price", Double.NaN);
      double change = item.optDouble("change", Double.NaN);
      String id = item.optString("id", "");
      views.setViewVisibility(ROW_IDS[i], View.VISIBLE);
      views.setTextViewText(SYMBOL_IDS[i], item.optString("symbol", "").toUpperCase(Locale.US));
      views.setTextViewText(PRICE_IDS[i], Double.isNaN(price) ? "—" : formatPrice(price));
      views.setTextViewText(CHANGE_IDS[i], Double.isNaN(change) ? "" : formatChange(change));
      views.setTextColor(CHANGE_IDS[i], Double.isNaN(change) || change == 0 ? FLAT
        : change > 0 ? UP : DOWN);
      // Tapping a row opens that coin's page in the current language.
      if (id.matches("[a-z0-9-]{1,80}")) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse(SITE + "/" + (chinese ? "zh" : "en") + "/coin/" + id),
          context, MainActivity.class);
        // Each row has its own request code, 100 to 103, apart from the header's 99.
        // FLAG_UPDATE_CURRENT then refreshes row i's link when a different coin moves into that
        // slot.
        views.setOnClickPendingIntent(ROW_IDS[i], PendingIntent.getActivity(
          context, 100 + i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      }
    }

    long updatedAt = prefs.getLong("updatedAt", 0);
    // updatedAt of 0 means nothing has been stored yet and shows "—". Otherwise the time is
    // formatted as HH:mm in the device's default time zone.
    String stamp = updatedAt > 0
      ? new SimpleDateFormat("HH:mm", Locale.US).format(new Date(updatedAt)) : "—";
    views.setTextViewText(R.id.widget_updated, (chinese ? "更新 " : "Updated ") + stamp);

    // Tapping the header launches the app.
    Intent intent = new Intent(context, MainActivity.class)
      .setAction(Intent.ACTION_MAIN)
      .addCategory(Intent.CATEGORY_LAUNCHER);
    views.setOnClickPendingIntent(R.id.widget_header, PendingIntent.getActivity(
      context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    // A single RemoteViews is pushed to every instance, so all widgets show the same rows.
    manager.updateAppWidget(ids, views);
  }

  public static final class Refresh extends Worker {
    public Refresh(Context context, WorkerParameters params) {
      super(context, params);
    }

    @Override
    public Result doWork() {
      Context context = getApplicationContext();
      // Without any widget instance the worker returns success without fetching.
      if (!installed(context)) return Result.success();
      JSONArray items = new JSONArray();
      // Coins are fetched one after another. A coin whose request or parse fails is skipped, so
      // fewer rows may be stored.
      for (String id : coinIds(context)) {
        try {
          JSONObject doc = fetch(SITE + "/coin-api/v1/coins/" + id);
          JSONObject item = new JSONObject();
          item.put("id", id);
          // If the response has no symbol, the coin id is shown instead.
          item.put("symbol", doc.optString("symbol", id));
          // A missing value is left out, which render reads as NaN (JSON cannot hold NaN).
          double price = doc.optDouble("currentPrice", Double.NaN);
          double change = doc.optDouble("change24hPercent", Double.NaN);
          if (!Double.isNaN(price)) item.put("price", price);
          if (!Double.isNaN(change)) item.put("change", change);
          items.put(item);
        } catch (Exception ignored) {
        }
      }
      // Keep the stored values and retry when every fetch failed.
      if (items.length() == 0) return Result.retry();
      // At least one coin succeeded, so the stored list is replaced and stamped with the current
      // time.
      store(context, items, System.currentTimeMillis());
      return Result.success();
    }

    /**
     * Performs a GET, since no method is set, and returns the parsed body. getResponseCode sends
     * the request, and a non-200 status throws. The finally block disconnects on every path.
     */
    private static JSONObject fetch(String url) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(15_000);
      connection.setRequestProperty("Accept", "application/json");
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IllegalStateException("HTTP " + connection.getResponseCode());
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          connection.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          while ((line = reader.readLine()) != null) text.append(line);
        }
        return new JSONObject(text.toString());
      } finally {
        connection.disconnect();
      }
    }
  }
}
