/*
 * Exposes alert and device helpers to the web layer through Capacitor. Each method reads its
 * arguments from the PluginCall, hands the work to AlertInbox or to an Android system API, and
 * then resolves the call. configure, checkNow and markShown delegate to AlertInbox, which stores
 * the settings and schedules background checks. The remaining methods report device facts or open
 * system settings screens. Every path resolves the call once, and none rejects it.
 */
package com.fenvezo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/** Capacitor bridge for alert notifications. */
@CapacitorPlugin(name = "AlertBridge")
public class AlertBridgePlugin extends Plugin {
  /** Whether Google Play services are available on this device. */
  @PluginMethod
  public void hasGoogleServices(PluginCall call) {
    boolean ok;
    // Any Throwable, Errors included, is caught, so the call reports available=false instead of
    // failing.
    try {
      int result = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(getContext());
      ok = result == ConnectionResult.SUCCESS;
    } catch (Throwable t) {
      ok = false;
    }
    JSObject ret = new JSObject();
    ret.put("available", ok);
    call.resolve(ret);
  }

  @PluginMethod
  public void configure(PluginCall call) {
    String apiBase = call.getString("apiBase", "");
    String endpoint = call.getString("endpoint", "");
    // getBoolean returns a boxed value, and comparing it with Boolean.TRUE turns a null into
    // false.
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    // AlertInbox.configure only schedules polling when enabled is true and endpoint is non-empty.
    // For example, enabled=true with endpoint "" cancels polling.
    AlertInbox.configure(getContext(), apiBase, endpoint, enabled);
    call.resolve();
  }

  @PluginMethod
  public void checkNow(PluginCall call) {
    AlertInbox.checkNow(getContext());
    call.resolve();
  }

  @PluginMethod
  public void markShown(PluginCall call) {
    JSArray array = call.getArray("ids", new JSArray());
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      Object value = array.opt(i);
      // Non-string and empty entries are dropped. For example, ["a", 3, ""] becomes ["a"].
      String id = value instanceof String ? (String) value : "";
      if (!id.isEmpty()) ids.add(id);
    }
    AlertInbox.markShown(getContext(), ids);
    call.resolve();
  }

  /** Opens this app's system settings page. */
  @PluginMethod
  public void openAppSettings(PluginCall call) {
    Intent intent = new Intent(
      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.parse("package:" + getContext().getPackageName())
    );
    // NEW_TASK lets startActivity run from a context that may not be an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // If no activity can be launched, the failure is ignored and the call still resolves.
    try {
      getContext().startActivity(intent);
    } catch (Exception ignored) {
    }
    call.resolve();
  }

  /** Opens the battery-optimisation settings. */
  @PluginMethod
  public void openBatterySettings(PluginCall call) {
    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
    } catch (Exception ignored) {
      // fall back to the app's own settings page
      openAppSettings(call);
      // openAppSettings has already resolved the call, so returning here keeps it from being
      // resolved twice.
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void deviceInfo(PluginCall call) {
    JSObject ret = new JSObject();
    // A null manufacturer is sent as an empty string.
    ret.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
    ret.put("sdk", Build.VERSION.SDK_INT);
    call.resolve(ret);
  }
}
