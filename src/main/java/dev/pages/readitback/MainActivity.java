package dev.pages.readitback;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// Registers the plugin that reads the page out loud.
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate so the bridge can load this plugin.
    registerPlugin(ReadAloudPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
