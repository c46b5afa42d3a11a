/*
 * When a reminder broadcast arrives, posts an immediate study notification through
 * Reminders.notifyNow, then calls Reminders.scheduleAll to arm the following one.
 */
package com.tallafen.fresh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        Reminders.notifyNow(c, "كورساتي", "حان وقت المذاكرة. أكمل درسًا واحدًا على الأقل.");
        Reminders.scheduleAll(c); // schedule the next reminder
    }
}
