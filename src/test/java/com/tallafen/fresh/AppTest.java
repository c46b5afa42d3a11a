/*
 * Checks the app's start-up wiring under Robolectric. The activity must load the page at the
 * intent's route and arm the 20:00 reminder. The boot and reminder broadcasts must resolve through
 * the manifest to a receiver that arms it again, and the bridge's play must start PlaybackService.
 * The tests play the system's part themselves: broadcast looks up the receiver and calls its
 * onReceive, and the recorded started-service intent is handed to a built service. tearDown
 * destroys that service so its static state does not reach the next test.
 */
package com.tallafen.fresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private static final String PAGE = "file:///android_asset/index.html";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set only by the bridge test, so tearDown destroys a service just when one was built.
   */
  private ServiceController<PlaybackService> service;

  @After public void tearDown() { if (service != null) service.destroy(); }

  private ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }
  private static WebView web(MainActivity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

  // The one armed alarm is at the next 20:00 and broadcasts to ReminderReceiver.
  private void assertReminderArmed() {
    // Exactly one alarm: arming again under the same request code must replace the alarm, not add
    // one.
    assertEquals(1, alarms().getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    long ahead = alarm.triggerAtTime - System.currentTimeMillis();
    // Within a day ahead: a 20:00 that is already past today is pushed to tomorrow, never later.
    assertTrue(ahead > 0 && ahead <= 24 * 3600 * 1000L);
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(alarm.triggerAtTime);
    assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(0, at.get(Calendar.MINUTE));
    // The alarm's PendingIntent must target ReminderReceiver by component.
    assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
  }

  @Test public void launchLoadsPageAndArmsReminder() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // With no route extra, the URL is the page with nothing appended.
    assertEquals(PAGE, shadowOf(web(a)).getLastLoadedUrl());
    assertReminderArmed();
  }

  @Test public void routeOpensOnCreateAndOnNewIntent() {
    Intent launch = new Intent(app, MainActivity.class).putExtra("route", "#/course/tajweed/lesson/2");
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
    assertEquals(PAGE + "#/course/tajweed/lesson/2", shadowOf(web(c.get())).getLastLoadedUrl());
    // newIntent goes through onNewIntent, which loads the page again at the new route.
    c.newIntent(new Intent(app, MainActivity.class).putExtra("route", "#/course/fiqh/lesson/5"));
    assertEquals(PAGE + "#/course/fiqh/lesson/5", shadowOf(web(c.get())).getLastLoadedUrl());
  }

  // The system's part: the manifest names the receiver that gets the broadcast.
  private void broadcast(Intent i) throws Exception {
    // Resolves the intent against the manifest's receiver entries and requires exactly one match,
    // then runs that class's onReceive directly.
    List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(i, 0);
    assertEquals(1, found.size());
    ((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, i);
  }

  @Test public void bootCompletedArmsReminder() throws Exception {
    broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));   // arming again replaces the alarm
    assertReminderArmed();
  }

  @Test public void reminderPostsStudyNotificationAndReArms() throws Exception {
    // An explicit intent for ReminderReceiver, the one the alarm fires.
    broadcast(new Intent(app, ReminderReceiver.class));
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getNotification(Reminders.NOTIF_ID);
    assertEquals("كورساتي", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // Tapping the reminder opens MainActivity.
    assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertReminderArmed();
  }

  @Test public void bridgePlayStartsServiceOnFirstItem() throws Exception {
    // Only the first item's source gets media info, since only index 0 is opened before the state
    // is read.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.org/l1.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("Korsat");
    bridge.play("{\"course\":\"tajweed\",\"items\":[{\"lesson\":1,\"title\":\"one\",\"remote\":\"https://example.org/l1.mp3\"},"
        + "{\"lesson\":2,\"title\":\"two\",\"remote\":\"https://example.org/l2.mp3\"}]}", 0, 0);
    // The intent the bridge started is handed to a built service, as the system would do.
    service = Robolectric.buildService(PlaybackService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
    // Lets the player's preparation run, so playing reads true.
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject s = new JSONObject(bridge.state());
    assertTrue(s.getBoolean("playing"));
    assertEquals(0, s.getInt("index"));
    assertEquals("one", s.getString("title"));
  }
}
