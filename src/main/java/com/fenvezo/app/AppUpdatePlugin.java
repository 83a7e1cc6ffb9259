package com.fenvezo.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Capacitor bridge for app updates; the work is done by UpdateChannel. */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
  private final UpdateChannel channel = new UpdateChannel(this);

  @PluginMethod
  public void playStatus(PluginCall call) {
    channel.playStatus(call);
  }

  @PluginMethod
  public void playUpdate(PluginCall call) {
    channel.playUpdate(call);
  }

  @PluginMethod
  public void download(PluginCall call) {
    channel.download(call);
  }

  @PluginMethod
  public void install(PluginCall call) {
    channel.install(call);
  }

  /** Starts the intent from the plugin's activity; ActivityNotFoundException reaches the caller. */
  void startActivityFrom(Intent intent) {
    getActivity().startActivity(intent);
  }

  void emit(String event, JSObject data) {
    notifyListeners(event, data);
  }
}
