/*
 * Daily study reminders: scheduleAll arms one inexact alarm for the next 20:00 that broadcasts to
 * ReminderReceiver, and notifyNow posts the study notification on a channel of its own.
 */
package com.tallafen.fresh;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * One fixed request code, so arming again replaces the alarm instead of adding another.
 */
final class Reminders {
  static final String CH = "reminders";
  static final int NOTIF_ID = 7312;

  // One fixed request code, so arming again replaces the alarm instead of adding another.
  static void scheduleAll(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    long now = System.currentTimeMillis();
    Calendar t = Calendar.getInstance();
    t.setTimeInMillis(now);
    t.set(Calendar.HOUR_OF_DAY, 20); t.set(Calendar.MINUTE, 0); t.set(Calendar.SECOND, 0); t.set(Calendar.MILLISECOND, 0);
    // If today's 20:00 is now or already past, the alarm moves a day on: at 21:30 it fires at
    // 20:00 tomorrow, and at 19:59 it fires in one minute. Calendar carries month and year ends.
    if (t.getTimeInMillis() <= now) t.add(Calendar.DAY_OF_MONTH, 1);
    // FLAG_UPDATE_CURRENT keeps a single PendingIntent under request code 1. FLAG_IMMUTABLE only
    // exists from API 23, hence the version test.
    PendingIntent pi = PendingIntent.getBroadcast(c, 1, new Intent(c, ReminderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    am.set(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), pi);
  }

  static void notifyNow(Context c, String title, String text) {
    NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (n == null) return;
    // This runs before every post. Creating a channel whose id already exists adds no second
    // channel, so no separate setup call is needed first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) n.createNotificationChannel(new NotificationChannel(CH, "تذكير المذاكرة", NotificationManager.IMPORTANCE_DEFAULT));
    // Request code 2 keeps the tap's activity intent apart from the alarm's broadcast under code
    // 1.
    PendingIntent pi = PendingIntent.getActivity(c, 2, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, CH) : new Notification.Builder(c);
    // The fixed id makes a new reminder replace one still shown, and auto-cancel clears it when
    // tapped.
    n.notify(NOTIF_ID, b.setSmallIcon(R.drawable.ic_stat_korsat).setContentTitle(title).setContentText(text)
        .setContentIntent(pi).setAutoCancel(true).build());
  }
}
