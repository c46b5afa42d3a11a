/*
 * Responds to any broadcast it receives by calling Reminders.scheduleAll, without checking the
 * intent's action.
 */
package com.tallafen.fresh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Re-arm study reminders after a reboot.
        Reminders.scheduleAll(c);
    }
}
