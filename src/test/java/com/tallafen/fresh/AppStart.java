/*
 * The app's start under Robolectric, its host on these machines (see README): does the launcher's
 * and the system's part only. Run with `mvn -q test -Dtest=AppStart [-Droute=...] [-Dqueue=file]`.
 */
package com.tallafen.fresh;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Built like the launcher's intent. The route extra is added only when -Droute is set, so
    // without it the page opens at bare index.html.
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    if (System.getProperty("route") != null) launch.putExtra("route", System.getProperty("route"));
    // setup() runs create, start and resume, so the page load and the reminder arming done in
    // onCreate are finished before they are read.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // The activity's content view is its WebView alone, so it is the content frame's first child.
    WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // Prints, in local time, the 20:00 that scheduleAll picked.
    System.out.println("study reminder: " + new Date(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime));
    String queueFile = System.getProperty("queue");
    if (queueFile == null) return;

    // The device's player: ShadowMediaPlayer needs media info for each source the service may pick.
    String queue = new String(Files.readAllBytes(new File(queueFile).toPath()), "UTF-8");
    JSONObject q = new JSONObject(queue);
    JSONArray items = q.getJSONArray("items");
    for (int k = 0; k < items.length(); k++) {
      JSONObject it = items.getJSONObject(k);
      File file = new File(new File(new File(app.getFilesDir(), "audio"), it.optString("voice", q.optString("voice"))), it.optString("file"));
      // 600000 ms is a ten-minute duration, with no preparation delay.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.optString("remote")), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }
    // This is the same Bridge object the page reaches as Korsat. play(queue, 0, 0) starts at the
    // first item from position 0.
    MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Korsat");
    bridge.play(queue, 0, 0);
    // The system's part: the started service gets its command.
    Robolectric.buildService(PlaybackService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    // Runs queued main-looper work, such as the player's preparation, so the state reflects a
    // started item.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("state: " + bridge.state());
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      // Notifications without buttons, such as the study reminder that notifyNow builds, are
      // skipped.
      if (n.actions == null) continue;
      System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      for (Notification.Action a : n.actions) System.out.println("  action: " + a.title);
    }
  }
}
