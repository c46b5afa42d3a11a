/*
 * Shows the app's page (assets/index.html) in a WebView, opened at the intent's "route", with a
 * JavaScript bridge that joins the page to PlaybackService. Arms the study reminders on launch.
 */
package com.tallafen.fresh;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MainActivity extends Activity {
  private WebView web;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Bridge(), "Korsat");
    setContentView(web);
    open(getIntent());
    Reminders.scheduleAll(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
  }

  // The notification's tap reaches an open activity here (CLEAR_TOP | SINGLE_TOP).
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    open(intent);
  }

  private void open(Intent intent) {
    String route = intent.getStringExtra("route");
    web.loadUrl("file:///android_asset/index.html" + (route != null ? route : ""));
  }

  // Called by the page's script as Korsat.play(...), Korsat.cmd(...) and so on.
  class Bridge {
    @JavascriptInterface public void play(String queueJson, int index, int pos) {
      Intent i = new Intent(MainActivity.this, PlaybackService.class).setAction(PlaybackService.A_START).putExtra("queue", queueJson).putExtra("index", index).putExtra("pos", pos);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
    }
    @JavascriptInterface public void cmd(String action) { PlaybackService.cmd(MainActivity.this, action); }
    @JavascriptInterface public String state() { return PlaybackService.snapshot(); }
    @JavascriptInterface public String diagnostics() { return PlaybackService.diagnostics(MainActivity.this); }
    @JavascriptInterface public void repost() { PlaybackService.repost(); }
  }
}
