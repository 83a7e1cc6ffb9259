/*
 * Lets web code ask whether any price widget is pinned, push up to four price rows to it, and ask
 * it to repaint. Each method first checks PriceWidget.installed, so nothing is stored or redrawn
 * unless a widget is placed. update slims the incoming items and passes them with a timestamp to
 * PriceWidget.store.
 */
package com.fenvezo.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

// JS-facing bridge for the home-screen price widget.
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    // { installed: boolean }
    @PluginMethod
    public void installed(PluginCall call) {
        JSObject out = new JSObject();
        out.put("installed", PriceWidget.installed(getContext()));
        call.resolve(out);
    }

    // { items: [{ id, symbol, price, change }], updatedAt }
    @PluginMethod
    public void update(PluginCall call) {
        // Don't wake widget code at all when nothing is pinned.
        if (!PriceWidget.installed(getContext())) {
            // Resolves empty, just like a successful push, so the caller cannot tell that the push
            // was skipped.
            call.resolve();
            return;
        }
        JSArray items = call.getArray("items", new JSArray());
        // Keep at most four items, trimmed to the fields the widget uses.
        JSONArray shipped = new JSONArray();
        // Stops after four kept items; null or non-object entries are skipped without using a
        // slot, so [null, a, b, c, d, e] ships a through d.
        for (int i = 0; i < items.length() && shipped.length() < PriceWidget.ROWS; i++) {
            JSONObject raw = items.optJSONObject(i);
            if (raw == null) continue;
            try {
                JSONObject slim = new JSONObject();
                slim.put("id", raw.optString("id", ""));
                slim.put("symbol", raw.optString("symbol", ""));
                // Missing or non-numeric values are left out, which the widget reads as NaN (JSON
                // cannot hold NaN).
                double price = raw.optDouble("price", Double.NaN);
                double change = raw.optDouble("change", Double.NaN);
                if (!Double.isNaN(price)) slim.put("price", price);
                if (!Double.isNaN(change)) slim.put("change", change);
                shipped.put(slim);
            } catch (Exception ignored) {
                // Skip a malformed item rather than fail the whole push.
            }
        }
        // A fractional updatedAt is cut to whole units by longValue; when it is absent, the
        // current epoch milliseconds are used.
        Object updatedAt = call.getData().opt("updatedAt");
        PriceWidget.store(
            getContext(),
            shipped,
            updatedAt instanceof Number ? ((Number) updatedAt).longValue() : System.currentTimeMillis()
        );
        // The widget data is stored before this resolve, so JS can call refresh right after the
        // promise settles.
        call.resolve();
    }

    // Ask placed widgets to repaint now.
    @PluginMethod
    public void refresh(PluginCall call) {
        // Nothing pinned, nothing to repaint.
        if (PriceWidget.installed(getContext())) {
            PriceWidget.refreshNow(getContext());
        }
        call.resolve();
    }
}
