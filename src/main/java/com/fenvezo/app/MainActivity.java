package com.fenvezo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the app's native plugins before the bridge starts.
    registerPlugin(AlertBridgePlugin.class);
    registerPlugin(AppUpdatePlugin.class);
    registerPlugin(WidgetBridgePlugin.class);
    // super.onCreate starts the bridge, so it must come after every registerPlugin call.
    super.onCreate(savedInstanceState);
  }
}
