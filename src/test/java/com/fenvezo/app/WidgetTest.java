/*
 * Tests the home-screen price widget. This covers the WidgetBridge calls, the refresh work
 * scheduled when a widget is placed, and PriceWidget's static helpers for choosing coins,
 * formatting, storing and rendering. Host places and removes widgets as a launcher does and
 * returns the drawn view, from which rows() and updated() read text. Rows and their time are
 * cached in the fenvezo_price_widget preferences. The watchlist and language come from
 * CapacitorStorage, whose values are JSON text.
 */
package com.fenvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.work.WorkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  /**
   * A fixed updatedAt in milliseconds; stamp formats the same instant in the test's time zone, so
   * the expected HH:mm matches wherever the test runs.
   */
  private static final long AT = 1766044800000L;
  private Host host;
  private SharedPreferences prefs;

  @Before
  public void start() throws Exception {
    host = new Host();
    prefs = host.app.getSharedPreferences("fenvezo_price_widget", 0);
  }

  private List<WorkInfo> work(String name) throws Exception {
    return host.work().getWorkInfosForUniqueWork(name).get();
  }

  /** A row stored by an earlier refresh. */
  private void cacheOneRow() {
    // commit writes synchronously, so the row is in place before a widget is placed and drawn.
    prefs.edit().putString("items", "[{\"id\": \"bitcoin\", \"symbol\": \"btc\", \"price\": 1.5, \"change\": 0}]").commit();
  }

  private void storage(String key, String json) {
    // Values must be JSON text, which is why the language is written with its quotes, as "\"zh\"".
    host.app.getSharedPreferences("CapacitorStorage", 0).edit().putString(key, json).commit();
  }

  private String stamp(String word) {
    return word + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(AT));
  }

  private String tap(int view) {
    host.widget().findViewById(view).performClick();
    // The click fires the view's pending intent; its action and data show what the tap opens.
    Intent started = shadowOf(host.app).getNextStartedActivity();
    return started.getAction() + " " + started.getData();
  }

  @Test
  public void installedTellsWhetherAWidgetIsPlaced() throws Exception {
    assertFalse(host.call("WidgetBridge", "installed", "{}").getJSONObject("data").getBoolean("installed"));
    host.placeWidget();
    assertTrue(host.call("WidgetBridge", "installed", "{}").getJSONObject("data").getBoolean("installed"));
  }

  @Test
  public void updateStoresUpToFourSlimRowsAndDrawsThem() throws Exception {
    // With no widget placed, update stores nothing.
    host.call("WidgetBridge", "update", "{items: [{id: 'bitcoin', symbol: 'btc', price: 1, change: 1}]}");
    assertFalse(prefs.contains("items"));
    host.placeWidget();
    // Six entries: the null is skipped and the first four coins are kept, so dogecoin, the fifth,
    // is dropped. Ripple's price 'n/a' is kept but drawn as a dash.
    host.call("WidgetBridge", "update", "{items: [null, {id: 'bitcoin', symbol: 'btc', price: 64250.7, change: 1.5, name: 'x'},"
      + " {id: 'ethereum', symbol: 'eth', price: 3120, change: -2}, {id: 'solana', symbol: 'sol', price: 150, change: 0},"
      + " {id: 'ripple', symbol: 'xrp', price: 'n/a', change: 1}, {id: 'dogecoin', symbol: 'doge', price: 0.1, change: 1}],"
      + " updatedAt: " + AT + "}");
    JSONArray stored = new JSONArray(prefs.getString("items", ""));
    assertEquals(4, stored.length());
    // Only id, symbol, price and change are stored; the extra name field is dropped.
    assertEquals("{\"id\":\"bitcoin\",\"symbol\":\"btc\",\"price\":64250.7,\"change\":1.5}", stored.get(0).toString());
    assertEquals(AT, prefs.getLong("updatedAt", 0));
    // 64250.7 rounds to $64,251 with no decimals, and 3120 also shows none, while 150 shows two
    // decimals; changes show a sign and two decimals.
    assertEquals(List.of("BTC $64,251 +1.50%", "ETH $3,120 -2.00%", "SOL $150.00 0.00%", "XRP — +1.00%"), host.rows());
    assertEquals(stamp("Updated "), host.updated());
  }

  @Test
  public void refreshRestartsTheRefreshOnlyWithAWidget() throws Exception {
    // Without a widget, refresh enqueues nothing.
    host.call("WidgetBridge", "refresh", "{}");
    assertTrue(work("price-widget-once").isEmpty());
    host.placeWidget();
    // Placing already enqueues the one-off refresh; refresh replaces it with new work under the
    // same name, with a different id.
    WorkInfo placed = work("price-widget-once").get(0);
    host.call("WidgetBridge", "refresh", "{}");
    assertNotEquals(placed.getId(), work("price-widget-once").get(0).getId());
  }

  @Test
  public void placingDrawsCachedRowsAndSchedulesRemovalCancels() throws Exception {
    cacheOneRow();
    // Placing draws the cached row at once and enqueues both the periodic and the one-off refresh.
    // Removing the last widget cancels the periodic refresh.
    host.placeWidget();
    assertEquals(List.of("BTC $1.50 0.00%"), host.rows());
    assertEquals(WorkInfo.State.ENQUEUED, work("price-widget-periodic").get(0).getState());
    assertEquals(WorkInfo.State.ENQUEUED, work("price-widget-once").get(0).getState());
    host.removeWidget();
    assertEquals(WorkInfo.State.CANCELLED, work("price-widget-periodic").get(0).getState());
  }

  @Test
  public void refreshFetchesTheWatchlistAndDropsFailedCoins() throws Exception {
    // The coin list is bitcoin, then the watchlist's ethereum and dogecoin, then solana to make
    // four. Dogecoin has no file, so its fetch fails and its row is dropped. Ethereum has no
    // change and shows none, and solana has no symbol, so its id is upper-cased.
    Host.serve("coins/bitcoin.json", "{symbol: 'btc', currentPrice: 64250.7, change24hPercent: 1.5}".getBytes());
    Host.serve("coins/ethereum.json", "{symbol: 'eth', currentPrice: 3120}".getBytes());
    Host.serve("coins/solana.json", "{currentPrice: 150, change24hPercent: 0}".getBytes());
    host.call("Preferences", "set", "{key: 'watchlist', value: '[\"ethereum\", \"dogecoin\"]'}");
    host.placeWidget();
    host.runWork();
    assertEquals(List.of("BTC $64,251 +1.50%", "ETH $3,120", "SOLANA $150.00 0.00%"), host.rows());
  }

  @Test
  public void refreshKeepsTheRowsAndRetriesWhenEveryFetchFails() throws Exception {
    cacheOneRow();
    host.placeWidget();
    host.runWork();
    // With no coin files every fetch fails, so the work retries once and the cached row is left as
    // drawn.
    assertEquals(1, work("price-widget-once").get(0).getRunAttemptCount());
    assertEquals(List.of("BTC $1.50 0.00%"), host.rows());
  }

  @Test
  public void coinIdsPutBitcoinFirstAndFillToFour() {
    // Without a watchlist the default four are used.
    assertEquals(List.of("bitcoin", "ethereum", "solana", "binancecoin"), PriceWidget.coinIds(host.app));
    // Bitcoin moves to the front, the watchlist order follows, 'x y' is skipped, and the list
    // stops at four, so ripple is cut.
    storage("watchlist", "[\"ethereum\", \"bitcoin\", \"dogecoin\", \"x y\", \"solana\", \"ripple\"]");
    assertEquals(List.of("bitcoin", "ethereum", "dogecoin", "solana"), PriceWidget.coinIds(host.app));
    // 'Tether' is skipped, and ethereum and binancecoin fill the list to four, skipping solana,
    // which is already present.
    storage("watchlist", "[\"solana\", \"Tether\"]");
    assertEquals(List.of("bitcoin", "solana", "ethereum", "binancecoin"), PriceWidget.coinIds(host.app));
    // An unparsable watchlist falls back to the default four.
    storage("watchlist", "not json");
    assertEquals(List.of("bitcoin", "ethereum", "solana", "binancecoin"), PriceWidget.coinIds(host.app));
  }

  @Test
  public void formatsPricesAndChanges() {
    // Two decimals at 1.5, none at 64250.7, and more digits for tiny prices such as 0.000123.
    assertEquals("$64,251", PriceWidget.formatPrice(64250.7));
    assertEquals("$1.50", PriceWidget.formatPrice(1.5));
    assertEquals("$0.000123", PriceWidget.formatPrice(0.000123));
    // A positive change gets a plus sign and zero gets no sign.
    assertEquals("+1.50%", PriceWidget.formatChange(1.5));
    assertEquals("-0.25%", PriceWidget.formatChange(-0.25));
    assertEquals("0.00%", PriceWidget.formatChange(0));
  }

  @Test
  public void renderDrawsPlaceholderValuesColoursAndTaps() throws Exception {
    host.placeWidget();
    // With nothing stored, row one shows BTC with a dash for the price, and the stamp shows a
    // dash.
    assertEquals(List.of("BTC —"), host.rows());
    assertEquals("Updated —", host.updated());
    // An unusable id such as 'x y' or a missing price is drawn as a dash; a missing change leaves
    // the change empty.
    PriceWidget.store(host.app, new JSONArray("[{id: 'bitcoin', symbol: 'btc', price: 1.5, change: 2},"
      + " {id: 'ethereum', symbol: 'eth', price: 2, change: -1}, {id: 'x y', symbol: 'zz', change: 0}, {symbol: 'nan'}]"), AT);
    assertEquals(List.of("BTC $1.50 +2.00%", "ETH $2.00 -1.00%", "ZZ — 0.00%", "NAN —"), host.rows());
    // Expected colours per row: positive, negative, zero, and missing change, where the last two
    // share one value.
    int[] colours = {0xFF1FA35A, 0xFFE5484D, 0xFF8A9099, 0xFF8A9099};
    int[] changes = {R.id.widget_change1, R.id.widget_change2, R.id.widget_change3, R.id.widget_change4};
    for (int i = 0; i < 4; i++) {
      assertEquals(colours[i], ((TextView) host.widget().findViewById(changes[i])).getCurrentTextColor());
    }
    assertEquals(stamp("Updated "), host.updated());
    // A row tap opens that coin's page under the stored language, which is en by default; a header
    // tap opens the app with MAIN and no data.
    assertEquals("android.intent.action.VIEW https://www.coinprices.example/en/coin/bitcoin", tap(R.id.widget_row1));
    assertEquals("android.intent.action.MAIN null", tap(R.id.widget_header));
  }

  @Test
  public void renderFollowsTheStoredLanguage() throws Exception {
    host.placeWidget();
    // The stored language zh changes both the stamp's word and the language in the coin link;
    // render redraws once it is set back to en.
    storage("locale", "\"zh\"");
    PriceWidget.store(host.app, new JSONArray("[{id: 'bitcoin', symbol: 'btc', price: 1, change: 1}]"), AT);
    assertEquals(stamp("更新 "), host.updated());
    assertEquals("android.intent.action.VIEW https://www.coinprices.example/zh/coin/bitcoin", tap(R.id.widget_row1));
    storage("locale", "\"en\"");
    PriceWidget.render(host.app);
    assertEquals(stamp("Updated "), host.updated());
  }
}
