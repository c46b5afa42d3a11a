/*
 * Runs lesson audio as a foreground media service. Callers send action intents through cmd(),
 * onStartCommand routes them to load, toggle, skip or stop, and playAt builds a fresh MediaPlayer
 * for each queue item. The queue, index, position and playing flag live in instance fields and are
 * written to the "player" preferences by save(). When the system restarts the sticky service with
 * a null intent, restoreSaved() reads them back. State changes end in paint(), which refreshes
 * both the notification and the MediaSession. The static live reference lets snapshot(),
 * diagnostics(), repost(), event() and lastError() reach the running instance, and almost every
 * platform call is wrapped so failures are recorded rather than thrown.
 */
package com.tallafen.fresh;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Foreground service that plays a queue of lesson audio items, preferring the
// downloaded file and falling back to the item's remote URL.
public class PlaybackService extends Service {

  /**
   * Notification channel id, shared by channel(), both notification builders and the importance
   * lookup in diagnostics().
   */
  public static final String CH = "playback";
  public static final int NOTIF_ID = 7311;
  /**
   * Intent actions handled by handle(); A_STOP and A_END both end playback and stop the service.
   */
  static final String A_START = "com.tallafen.fresh.P_START";
  static final String A_TOGGLE = "com.tallafen.fresh.P_TOGGLE";
  static final String A_NEXT = "com.tallafen.fresh.P_NEXT";
  static final String A_PREV = "com.tallafen.fresh.P_PREV";
  static final String A_STOP = "com.tallafen.fresh.P_STOP";
  static final String A_END = "com.tallafen.fresh.P_END";

  // The running instance, or null when the service is not alive.
  private static PlaybackService live = null;
  public static boolean isRunning() { return live != null; }
  /**
   * Returns the live state as a JSON string, with pos and dur in whole seconds and lesson and
   * title taken from the current index, so an empty queue yields 0 and an empty title. Any
   * exception while reading gives the same not-running answer as a dead service.
   */
  public static String snapshot() {
    // Read once into a local so every field below comes from the same instance even if live is
    // cleared meanwhile.
    PlaybackService s = live;
    if (s == null) return "{\"running\":false}";
    try {
      JSONObject o = new JSONObject();
      o.put("running", true);
      o.put("playing", s.mp != null && s.mp.isPlaying());
      o.put("course", s.course); o.put("courseTitle", s.courseTitle); o.put("voice", s.voice);
      o.put("index", s.index); o.put("lesson", s.lessonAt(s.index)); o.put("title", s.titleAt(s.index));
      o.put("pos", s.pos()); o.put("dur", s.dur()); o.put("count", s.items.length());
      return o.toString();
    } catch (Exception e) { return "{\"running\":false}"; }
  }
  // Diagnostics snapshot of the service, notification and power state plus the
  // persisted event log; safe to call even when the service is not running.
  public static String diagnostics(Context ctx) {
    JSONObject o = new JSONObject();
    try {
      PlaybackService s = live;
      o.put("running", s != null);
      o.put("playing", s != null && s.isPlaying());
      o.put("wantPlay", s != null && s.wantPlay);
      o.put("wakelock", s != null && s.wake != null && s.wake.isHeld());
      o.put("serviceState", s == null ? "stopped" : "running");
      if (ctx != null) {
        // Before API 33 there is no runtime notification permission, so it counts as granted.
        o.put("postNotif", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        o.put("notifEnabled", nm != null && nm.areNotificationsEnabled());
        // -1 means no importance could be read: below API 26, no manager, or the channel has not
        // been created yet.
        int imp = -1;
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationChannel ch = nm.getNotificationChannel(CH);
          if (ch != null) imp = ch.getImportance();
        }
        o.put("channelImportance", imp);
        PowerManager pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
        o.put("batteryExempt", pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        o.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        o.put("sdk", Build.VERSION.SDK_INT);
        SharedPreferences p = ctx.getSharedPreferences("player", MODE_PRIVATE);
        o.put("lastEventAt", p.getLong("lastEventAt", 0));
        o.put("events", p.getString("events", ""));
        o.put("lastError", p.getString("lastError", ""));
        o.put("lastErrorAt", p.getLong("lastErrorAt", 0));
        o.put("wasPlaying", p.getBoolean("wasPlaying", false));
      }
    } catch (Throwable t) {
      // Keys already put stay in the output alongside the error text.
      try { o.put("error", t.toString()); } catch (Throwable ignored) {}
    }
    return o.toString();
  }
  // Re-show the foreground notification of the running service, if any.
  public static void repost() {
    PlaybackService s = live;
    if (s != null) { s.safeForeground(); s.paint(); }
  }

  /**
   * On API 26+ startForegroundService obliges the service to call startForeground soon after,
   * which handle() does before looking at the action.
   */
  public static void cmd(Context ctx, String action) {
    Intent i = new Intent(ctx, PlaybackService.class);
    i.setAction(action);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i);
  }

  private MediaPlayer mp;
  private MediaSession session;
  private PowerManager.WakeLock wake = null;
  /**
   * Queue entries; each is a JSON object read for its lesson, title, file, voice and remote keys.
   */
  private JSONArray items = new JSONArray();
  private int index = 0;
  private String course = "", courseTitle = "", voice = "";
  /**
   * prepared holds only between onPrepared and the next release(); wantPlay records requested
   * playback, which differs from isPlaying() while a player is still preparing.
   */
  private boolean prepared = false, wantPlay = false;
  /**
   * Start offset in seconds, applied once in onPrepared and then reset to 0.
   */
  private int resumeAt = 0;

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    // Published first so event() and lastError(), which write only through live, work from here
    // on.
    live = this;
    channel();
    session = new MediaSession(this, "tallafen");
    // Media buttons and system controls route into the same methods as the notification intents.
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { resume(); }
      @Override public void onPause() { pause(); }
      @Override public void onStop() { stopAll(true); }
      @Override public void onSkipToNext() { next(); }
      @Override public void onSkipToPrevious() { prev(); }
      // The session gives milliseconds; seek() takes seconds.
      @Override public void onSeekTo(long pos) { seek((int) (pos / 1000)); }
    });
    session.setActive(true);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Never throw out of here: record the error and stop instead.
    try {
      return handle(intent, flags, startId);
    } catch (Throwable t) {
      lastError("onStartCommand: " + t);
      // NOT_STICKY keeps the system from recreating the service after a failed command.
      try { stopSelf(); } catch (Throwable ignored) {}
      return Service.START_NOT_STICKY;
    }
  }

  private int handle(Intent intent, int flags, int startId) {
    // A sticky restart by the system delivers a null intent; rebuild the queue
    // from SharedPreferences in that case.
    safeForeground();
    // Because safeForeground has already run, the foreground requirement is met for every action,
    // including unknown ones.
    String a = intent == null ? null : intent.getAction();
    if (a == null) { event("restored-by-system"); restoreSaved(); return Service.START_STICKY; }
    // A_START expects a queue extra holding a JSON object with an items array plus course,
    // courseTitle and voice; index and pos default to 0.
    if (A_START.equals(a)) load(intent.getStringExtra("queue"), intent.getIntExtra("index", 0), intent.getIntExtra("pos", 0));
    else if (A_TOGGLE.equals(a)) { if (isPlaying()) pause(); else resume(); }
    else if (A_NEXT.equals(a)) next();
    else if (A_PREV.equals(a)) prev();
    else if (A_STOP.equals(a)) stopAll(true);
    else if (A_END.equals(a)) stopAll(true);
    else safeForeground();
    // START_STICKY lets the system recreate the service after it is killed, which arrives as the
    // null-intent case above.
    return Service.START_STICKY;
  }

  private void load(String queueJson, int startIndex, int startPos) {
    event("load");
    // Any parsing failure stops the service.
    try {
      JSONObject j = new JSONObject(queueJson);
      // A missing items array becomes empty rather than null, so length checks elsewhere stay
      // valid.
      items = j.optJSONArray("items"); if (items == null) items = new JSONArray();
      course = j.optString("course", ""); courseTitle = j.optString("courseTitle", ""); voice = j.optString("voice", "");
      // Clamps into the queue. startIndex 7 with 3 items gives min(7, 2) = 2, and a negative index
      // gives 0. An empty queue also gives 0, which playAt finds has no item, so it stops.
      index = Math.max(0, Math.min(startIndex, Math.max(0, items.length() - 1)));
      resumeAt = Math.max(0, startPos);
      // Set before playAt so onPrepared starts playback once the player is ready.
      wantPlay = true;
      safeForeground();
      playAt(index, resumeAt);
    } catch (Exception e) { stopSelf(); }
  }

  // Rebuild the queue from SharedPreferences (written by save()). Never throws;
  // if there is nothing to restore the service stops cleanly.
  private void restoreSaved() {
    try {
      SharedPreferences p = sp();
      String q = p.getString("queue", "");
      // A string shorter than three characters counts as no saved queue.
      if (q == null || q.length() < 3) { stopAll(true); return; }
      boolean was = p.getBoolean("wasPlaying", false);
      // save() keeps the bare items array and the queue's fields apart; load() reads them as one object.
      JSONObject saved = new JSONObject().put("items", new JSONArray(q)).put("course", p.getString("course", ""))
          .put("courseTitle", p.getString("courseTitle", "")).put("voice", p.getString("voice", ""));
      load(saved.toString(), p.getInt("index", 0), p.getInt("pos", 0));
      // This works because prepareAsync delivers onPrepared later, so wantPlay is already false
      // when the listener checks it.
      if (!was) pause();   // restore the paused state instead of force-playing
      event(was ? "restored-playing" : "restored-paused");
    } catch (Throwable t) { lastError("restoreSaved: " + t); stopAll(true); }
  }

  // Keep the CPU awake with a partial wake lock; released when playback pauses or stops
  // or the service is destroyed.
  private void acquireWake() {
    try {
      // Returns early when already held, so repeated calls from safeForeground do not stack
      // acquisitions.
      if (wake != null && wake.isHeld()) return;
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm == null) return;
      if (wake == null) wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tallafen:playback");
      // Not reference counted, so the single release() in releaseWake frees it however often
      // acquire ran; acquire has no timeout.
      wake.setReferenceCounted(false);
      wake.acquire();
      event("wakelock-on");
    } catch (Throwable t) { lastError("acquireWake: " + t); }
  }
  private void releaseWake() {
    try { if (wake != null && wake.isHeld()) { wake.release(); event("wakelock-off"); } } catch (Throwable ignored) {}
  }

  // Small persisted ring buffer of recent service events, read back by diagnostics().
  static void event(String s) {
    try {
      // Events are stored only while a service instance exists; before onCreate or after onDestroy
      // the call does nothing.
      PlaybackService sv = live; SharedPreferences p = sv != null ? sv.sp() : null;
      if (p == null) return;
      String prev = p.getString("events", "");
      String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + s;
      String[] lines = prev.split("\n");
      StringBuilder b = new StringBuilder();
      // Keeps at most the last 8 stored lines and drops blanks, so the log never exceeds 9 lines.
      // With 10 stored lines k starts at 2, and an empty log splits into one blank entry that is
      // skipped.
      for (int k = Math.max(0, lines.length - 8); k < lines.length; k++) if (lines[k].length() > 0) b.append(lines[k]).append("\n");
      b.append(line);
      p.edit().putString("events", b.toString()).putLong("lastEventAt", System.currentTimeMillis()).apply();
    } catch (Throwable ignored) {}
  }

  /**
   * Both return defaults when the index is out of range or the entry is not an object.
   */
  private int lessonAt(int i) { JSONObject o = items.optJSONObject(i); return o != null ? o.optInt("lesson", 0) : 0; }
  private String titleAt(int i) { JSONObject o = items.optJSONObject(i); return o != null ? o.optString("title", "") : ""; }
  /**
   * Player times are milliseconds truncated to whole seconds: 65432 ms gives 65.
   */
  private int pos() { try { return mp != null ? mp.getCurrentPosition() / 1000 : 0; } catch (Exception e) { return 0; } }
  private int dur() { try { return mp != null ? mp.getDuration() / 1000 : 0; } catch (Exception e) { return 0; } }

  // Prefer the downloaded file, otherwise the remote URL.
  private Uri sourceOf(JSONObject it) {
    String f = it.optString("file", "");
    // A per-item voice overrides the queue voice and picks the subdirectory under files/audio.
    String v = it.optString("voice", voice);
    String r = it.optString("remote", "");
    if (f.length() > 0) {
      File file = new File(new File(new File(getFilesDir(), "audio"), v), f);
      // Files of 512 bytes or less are ignored and the remote URL is tried instead.
      if (file.isFile() && file.length() > 512) return Uri.fromFile(file);
    }
    if (r.length() > 0) return Uri.parse(r);
    // null means the item has nothing playable, and playAt then skips it.
    return null;
  }

  private void playAt(int i, int seekTo) {
    // Set first so the listeners, save() and the notification refer to the new item even if
    // loading fails.
    index = i; resumeAt = seekTo;
    JSONObject it = items.optJSONObject(i);
    if (it == null) { stopAll(true); return; }
    Uri src = sourceOf(it);
    // Items without a source are skipped; if every remaining item lacks one, skipping reaches the
    // end and stops.
    if (src == null) { next(); return; }
    // The previous player is stopped and released first, so only one MediaPlayer exists at a time.
    release();
    prepared = false;
    try { mp = new MediaPlayer(); }
    catch (Throwable t) { lastError("MediaPlayer: " + t); mp = null; stopAll(true); return; }
    mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
    // Lets the player hold its own partial wake lock while it plays.
    try { mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK); } catch (Exception ignored) {}
    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override public void onPrepared(MediaPlayer m) {
        prepared = true;
        // resumeAt is in seconds, and MediaPlayer seeks in milliseconds.
        if (resumeAt > 0) try { m.seekTo(resumeAt * 1000); } catch (Exception ignored) {}
        resumeAt = 0;
        // Start only if playback is wanted; a restored paused state stays paused.
        if (wantPlay) { try { m.start(); } catch (Exception ignored) {} acquireWake(); event("playing"); }
        paint();
      }
    });
    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      // A finished item advances; after the last item next() stops the service.
      @Override public void onCompletion(MediaPlayer m) { next(); }
    });
    mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      // Skip to the next item on error, or stop at the end of the queue.
      @Override public boolean onError(MediaPlayer m, int what, int extra) {
        if (index + 1 < items.length()) next(); else stopAll(true);
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener and skip a second item.
        return true;
      }
    });
    // Local files are opened by path, other schemes through the context overload. Preparation is
    // asynchronous, with playback starting in onPrepared, and a source that cannot be set skips to
    // the next item.
    try {
      if ("file".equals(src.getScheme())) mp.setDataSource(src.getPath());
      else mp.setDataSource(this, src);
      mp.prepareAsync();
    } catch (Exception e) { next(); return; }
    safeForeground();
    paint();
  }

  private boolean isPlaying() { try { return mp != null && mp.isPlaying(); } catch (Exception e) { return false; } }
  /**
   * Pausing saves the position, so a later restore resumes from here.
   */
  private void pause() { wantPlay = false; try { if (mp != null && mp.isPlaying()) mp.pause(); } catch (Exception ignored) {} releaseWake(); save(); paint(); }
  /**
   * If the player is still preparing, start and the wake lock are left to onPrepared, which sees
   * wantPlay true.
   */
  private void resume() { wantPlay = true; try { if (mp != null && prepared) { mp.start(); acquireWake(); } } catch (Exception ignored) {} paint(); }
  private void seek(int sec) { try { if (mp != null) mp.seekTo(sec * 1000); } catch (Exception ignored) {} paint(); }
  /**
   * Saving first records the outgoing item's index and position before index changes.
   */
  private void next() { save(); if (index + 1 < items.length()) { wantPlay = true; playAt(index + 1, 0); } else stopAll(true); }
  /**
   * On the first item, previous restarts it from 0 instead of stopping.
   */
  private void prev() { save(); if (index > 0) { wantPlay = true; playAt(index - 1, 0); } else seek(0); }

  /**
   * save() runs before release() because pos() reads the live player. The session is deactivated
   * either way. With end true, the wake lock, the notification and the service are also ended.
   */
  private void stopAll(boolean end) {
    save(); wantPlay = false; release();
    try { session.setActive(false); } catch (Exception ignored) {}
    if (end) { event("stopped"); releaseWake(); try { stopForeground(true); } catch (Exception ignored) {} stopSelf(); }
  }
  private void release() {
    // Cleared first so resume() will not call start on a player that has been released.
    prepared = false;
    if (mp != null) { try { mp.stop(); } catch (Exception ignored) {} try { mp.release(); } catch (Exception ignored) {} mp = null; }
  }

  private SharedPreferences sp() { return getSharedPreferences("player", MODE_PRIVATE); }
  /**
   * Persists the whole queue and current state; wasPlaying records actual playback, not wantPlay,
   * and apply writes asynchronously.
   */
  private void save() {
    try {
      SharedPreferences.Editor e = sp().edit();
      e.putString("queue", items.toString());
      e.putString("course", course); e.putString("courseTitle", courseTitle); e.putString("voice", voice);
      // While the player is still preparing, the position it will seek to is the one to keep.
      e.putInt("index", index); e.putInt("pos", prepared ? pos() : resumeAt); e.putString("title", titleAt(index));
      e.putBoolean("wasPlaying", isPlaying());
      e.putLong("at", System.currentTimeMillis()); e.apply();
    } catch (Exception e2) {}
  }

  // When the task is swiped away, keep the service only while playback is
  // wanted or running; otherwise save and stop.
  @Override public void onTaskRemoved(Intent rootIntent) {
    save();
    if (wantPlay || isPlaying()) { event("task-removed-keep"); safeForeground(); }
    else { event("task-removed-stop"); stopAll(true); }
    super.onTaskRemoved(rootIntent);
  }
  /**
   * event() runs before live is cleared because it writes only through live. Clearing live makes
   * isRunning() and snapshot() report stopped.
   */
  @Override public void onDestroy() { event("onDestroy"); save(); release(); releaseWake(); try { session.release(); } catch (Exception ignored) {} live = null; super.onDestroy(); }

  private void channel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (n == null) return;
    NotificationChannel c = new NotificationChannel(CH, "تشغيل الدروس", NotificationManager.IMPORTANCE_LOW);
    // Low importance with no sound and no badge keeps the ongoing playback notification quiet.
    c.setShowBadge(false); c.setSound(null, null); n.createNotificationChannel(c);
  }

  private PendingIntent act(String a, int req) {
    Intent i = new Intent(this, PlaybackService.class); i.setAction(a);
    // Each control uses its own request code; FLAG_IMMUTABLE is added from API 23.
    return PendingIntent.getService(this, req, i, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
  }

  // Logs the error and persists it for diagnostics().
  static void lastError(String s) {
    // Always logged; persisted only while a service instance exists.
    Log.w("TallafenPlayback", s);
    try { PlaybackService sv = live; if (sv != null) sv.sp().edit().putString("lastError", s).putLong("lastErrorAt", System.currentTimeMillis()).apply(); } catch (Throwable ignored) {}
  }
  /**
   * Returns null only when both the media notification and the plain fallback fail, and
   * safeForeground then skips startForeground.
   */
  private Notification build() {
    try { return buildInner(); }
    catch (Throwable t) {
      lastError("build: " + t);
      try {   // Plain fallback notification without MediaStyle.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        return b.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(courseTitle).setContentText("تشغيل الدروس").setOngoing(true).build();
      } catch (Throwable t2) { lastError("build-fallback: " + t2); return null; }
    }
  }
  /**
   * Called on create paths, every command, each load and each new item. It rebuilds the
   * notification, re-enters the foreground and makes sure the wake lock is held while playback is
   * wanted. Failures are recorded, not thrown.
   */
  private void safeForeground() {
    try {
      Notification n = build(); if (n == null) return;
      // From API 29 the media playback foreground type is declared.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      else startForeground(NOTIF_ID, n);
      if (wantPlay) acquireWake();
      event("fg-ok");
    } catch (Throwable t) { lastError("startForeground: " + t.getClass().getName() + ": " + t.getMessage()); event("fg-FAIL " + t.getClass().getSimpleName()); }
  }

  private Notification buildInner() {
    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Tapping the notification opens the app at the current lesson's route.
    open.putExtra("route", "#/course/" + course + "/lesson/" + lessonAt(index));
    PendingIntent pi = PendingIntent.getActivity(this, 1, open, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(this, CH); else b = new Notification.Builder(this);
    b.setSmallIcon(R.drawable.ic_stat_korsat)
     .setContentTitle(titleAt(index).length() > 0 ? titleAt(index) : courseTitle)
     .setContentText(courseTitle)
     .setContentIntent(pi)
     .setOngoing(true)
     .setAutoCancel(false)
     .setOnlyAlertOnce(true)
     .setShowWhen(false)
     .setVisibility(Notification.VISIBILITY_PUBLIC);
    // The toggle label reflects playback at build time, which is why paint() rebuilds the
    // notification after each state change.
    b.addAction(new Notification.Action.Builder(null, isPlaying() ? "إيقاف مؤقت" : "تشغيل", act(A_TOGGLE, 11)).build());
    b.addAction(new Notification.Action.Builder(null, "السابق", act(A_PREV, 12)).build());
    b.addAction(new Notification.Action.Builder(null, "التالي", act(A_NEXT, 13)).build());
    b.addAction(new Notification.Action.Builder(null, "إنهاء", act(A_END, 14)).build());
    // Compact view shows actions 0, 1 and 2 (toggle, previous, next); the end action appears only
    // when expanded.
    Notification.MediaStyle ms = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
    try { ms.setMediaSession(session.getSessionToken()); } catch (Exception ignored) {}
    b.setStyle(ms);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) b.setSubText(courseTitle);
    return b.build();
  }

  private void paint() {
    try {
      NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Posting with the same id replaces the foreground notification in place.
      if (n != null) n.notify(NOTIF_ID, build());
    } catch (Exception e) {}
    if (session != null) {
      PlaybackState.Builder sb = new PlaybackState.Builder()
          .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
              | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO);
      // Position in milliseconds with speed 1 while playing or 0 when paused, stamped with
      // elapsedRealtime so controllers can extrapolate progress.
      sb.setState(isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                  pos() * 1000L, isPlaying() ? 1f : 0f, SystemClock.elapsedRealtime());
      session.setPlaybackState(sb.build());
      // Duration is put in milliseconds, rebuilt from the whole seconds returned by dur().
      MediaMetadata.Builder mb = new MediaMetadata.Builder()
          .putString(MediaMetadata.METADATA_KEY_TITLE, titleAt(index))
          .putString(MediaMetadata.METADATA_KEY_ARTIST, courseTitle)
          .putLong(MediaMetadata.METADATA_KEY_DURATION, dur() * 1000L);
      session.setMetadata(mb.build());
    }
  }
}
