/*
 * Drives PlaybackService along the routes that reach it: start intents, commands sent with
 * PlaybackService.cmd, taps on the notification's four actions, and the media session's transport
 * controls. deliver stands in for the system. It creates the service once, feeds each intent to
 * onStartCommand with a rising start id, then runs the main looper. On creation it also wraps the
 * session's binder so the test can see what the service reports to the system. Players are
 * collected as they are created, so a test can finish or fail a given item. Results are read back
 * through snapshot, diagnostics, the notification and the 'player' preferences.
 */
package com.tallafen.fresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
  /**
   * Passed as the calling package of session controls, as the system UI would be.
   */
  private static final String SYSTEM_UI = "com.android.systemui";
  /**
   * Three items with only remote URLs and a queue-level voice, so each item plays its URL. Lessons
   * 1 to 3 feed the routes and snapshots checked below.
   */
  private static final String QUEUE = "{\"course\":\"tajweed\",\"courseTitle\":\"Tajweed\",\"voice\":\"husary\",\"items\":["
      + "{\"lesson\":1,\"title\":\"one\",\"remote\":\"https://example.org/1.mp3\"},"
      + "{\"lesson\":2,\"title\":\"two\",\"remote\":\"https://example.org/2.mp3\"},"
      + "{\"lesson\":3,\"title\":\"three\",\"remote\":\"https://example.org/3.mp3\"}]}";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled in creation order by the create listener, so index k is the kth player made, not the
   * kth queue item.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();
  private ServiceController<PlaybackService> service;
  private int startId;
  // The system's side of the media session: what the service hands it, and the binder that
  // controllers' transport controls call.
  private final Map<String, Object[]> sessionCalls = new HashMap<>();
  private ISessionCallback controls;

  @Before public void setUp() {
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    for (int k = 1; k <= 3; k++) media("https://example.org/" + k + ".mp3");
  }

  @After public void tearDown() { if (service != null) service.destroy(); }

  private static void media(String source) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(600000, 0));
  }
  /**
   * idleFor advances the looper clock, so the playing position grows by that many seconds. For
   * example, idle(5) followed by a pause saves pos 5.
   */
  private static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

  // The system's part: the started service gets each intent as a command; null is a sticky restart.
  private void deliver(Intent i) {
    if (service == null) {
      service = Robolectric.buildService(PlaybackService.class, i).create();
      try {
        // The session's binder to the system is wrapped in a proxy that records each call's
        // arguments by method name and then forwards the call, so the session still works while
        // tests read setMetadata and setPlaybackState. mCbStub is the binder that controllers
        // call, so invoking it acts like an outside transport control.
        MediaSession session = (MediaSession) field(PlaybackService.class, "session").get(service.get());
        Object system = field(MediaSession.class, "mBinder").get(session);
        field(MediaSession.class, "mBinder").set(session, Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[] { ISession.class },
            (proxy, method, args) -> { sessionCalls.put(method.getName(), args); return method.invoke(system, args); }));
        controls = (ISessionCallback) field(MediaSession.class, "mCbStub").get(session);
      } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
    // A null intent here stands for the system's sticky restart after restartBySystem.
    service.get().onStartCommand(i, 0, ++startId);
    idle(0);
  }
  private static Field field(Class<?> c, String name) throws NoSuchFieldException {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
  private void play(String queue, int index, int pos) {
    deliver(new Intent(app, PlaybackService.class).setAction(PlaybackService.A_START).putExtra("queue", queue).putExtra("index", index).putExtra("pos", pos));
  }
  private void cmd(String action) {
    PlaybackService.cmd(app, action);
    // cmd only starts the service with an intent. Robolectric records that intent, and deliver
    // hands it on.
    deliver(shadowOf(app).getNextStartedService());
  }
  /**
   * Action indices, in order: 0 play/pause, 1 previous, 2 next, 3 end.
   */
  private void tap(int action) { deliver(shadowOf(notification().actions[action].actionIntent).getSavedIntent()); }
  /**
   * Nulling the controller makes deliver build a fresh service and wrap its session again.
   */
  private void restartBySystem() { service.destroy(); service = null; deliver(null); }

  private Notification notification() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlaybackService.NOTIF_ID);
  }
  private JSONObject state() throws Exception { return new JSONObject(PlaybackService.snapshot()); }
  private void assertAt(int index, boolean playing) throws Exception {
    assertEquals(index, state().getInt("index"));
    assertEquals(playing, state().getBoolean("playing"));
  }
  private boolean wakeLockHeld() throws Exception { return new JSONObject(PlaybackService.diagnostics(app)).getBoolean("wakelock"); }
  private boolean stopped() { return shadowOf(service.get()).isStoppedBySelf(); }

  @Test public void playQueueShowsNotificationAndSession() throws Exception {
    play(QUEUE, 0, 0);
    assertAt(0, true);
    Notification n = notification();
    assertEquals("one", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Tajweed", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    String[] labels = { "إيقاف مؤقت", "السابق", "التالي", "إنهاء" };
    for (int k = 0; k < 4; k++) assertEquals(labels[k], n.actions[k].title.toString());
    // The foreground notification is this same one.
    assertEquals("one", shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
    MediaMetadata meta = (MediaMetadata) sessionCalls.get("setMetadata")[0];
    assertEquals("one", meta.getString(MediaMetadata.METADATA_KEY_TITLE));
    assertEquals("Tajweed", meta.getString(MediaMetadata.METADATA_KEY_ARTIST));
    // The duration comes from the player's media info: 600000 ms.
    assertEquals(600000, meta.getLong(MediaMetadata.METADATA_KEY_DURATION));
    assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) sessionCalls.get("setPlaybackState")[0]).getState());
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // The tap route carries the course and the current item's lesson number, here lesson 1.
    assertEquals("#/course/tajweed/lesson/1", open.getStringExtra("route"));
  }

  @Test public void toggleFromNotificationPageAndSession() throws Exception {
    play(QUEUE, 0, 0);
    idle(5);
    tap(0);
    assertAt(0, false);
    assertEquals("تشغيل", notification().actions[0].title.toString());
    // Five seconds of play and then a pause save pos 5, in seconds.
    assertEquals(5, app.getSharedPreferences("player", Context.MODE_PRIVATE).getInt("pos", -1));
    PlaybackService.repost();
    // Reposting while paused must leave the wake lock released.
    assertFalse(wakeLockHeld());   // paused: the CPU may sleep
    cmd(PlaybackService.A_TOGGLE);
    assertAt(0, true);
    assertEquals("إيقاف مؤقت", notification().actions[0].title.toString());
    // Session controls reach the same toggle through the callback stub. Each call is followed by
    // idle(0), so the posted callback runs.
    controls.onPause(SYSTEM_UI, 0, 0);
    idle(0);
    assertAt(0, false);
    controls.onPlay(SYSTEM_UI, 0, 0);
    idle(0);
    assertAt(0, true);
    assertTrue(wakeLockHeld());
  }

  @Test public void nextAndPreviousMoveAlongTheQueue() throws Exception {
    play(QUEUE, 0, 0);
    tap(2);
    assertAt(1, true);
    controls.onPrevious(SYSTEM_UI, 0, 0);
    idle(5);
    assertAt(0, true);
    cmd(PlaybackService.A_PREV);   // previous on the first item restarts it
    assertAt(0, true);
    assertEquals(0, state().getInt("pos"));
    assertFalse(stopped());
  }

  @Test public void itemThatEndsOrFailsMovesOnAndPastTheLastStops() throws Exception {
    play(QUEUE, 0, 0);
    // Completion of item 0 moves to item 1, an error on item 1 moves to item 2, and next past the
    // last item stops the service.
    players.get(0).invokeCompletionListener();
    idle(0);
    assertAt(1, true);
    players.get(1).invokeErrorListener(1, 0);
    idle(0);
    assertAt(2, true);
    controls.onNext(SYSTEM_UI, 0, 0);
    idle(0);
    assertTrue(stopped());
  }

  @Test public void seekThroughTheSession() throws Exception {
    play(QUEUE, 0, 0);
    // onSeekTo takes milliseconds, so 42000 ms reads back as pos 42 seconds.
    controls.onSeekTo(SYSTEM_UI, 0, 0, 42000);
    idle(0);
    assertEquals(42, state().getInt("pos"));
  }

  @Test public void endStopAndSessionStopEndPlayback() throws Exception {
    // Three ways to end: the notification's end action, an A_STOP command, and the session's stop.
    // Each round starts from a fresh service.
    for (int way = 0; way < 3; way++) {
      play(QUEUE, 1, 0);
      idle(3);
      ShadowMediaPlayer player = players.get(players.size() - 1);
      if (way == 0) tap(3); else if (way == 1) cmd(PlaybackService.A_STOP); else { controls.onStop(SYSTEM_UI, 0, 0); idle(0); }
      // The last player was released, and pos 3 from idle(3) was saved.
      assertEquals(ShadowMediaPlayer.State.END, player.getState());
      assertEquals(3, app.getSharedPreferences("player", Context.MODE_PRIVATE).getInt("pos", -1));
      assertNull(notification());
      assertTrue(stopped());
      service.destroy();
      service = null;
    }
  }

  @Test public void restartBySystemRestoresPausedOrPlayingAtSavedItemAndPosition() throws Exception {
    play(QUEUE, 1, 0);
    idle(7);
    // Paused at 7 s into item 1, so the restart must bring back item 1, paused at 7. After
    // resuming and 3 more seconds, the next restart brings it back playing at 10.
    tap(0);
    restartBySystem();
    assertAt(1, false);
    assertEquals(7, state().getInt("pos"));
    cmd(PlaybackService.A_TOGGLE);
    idle(3);
    restartBySystem();
    assertAt(1, true);
    assertEquals(10, state().getInt("pos"));
    assertEquals("two", state().getString("title"));
  }

  @Test public void taskRemovedKeepsPlayingButStopsWhenPaused() throws Exception {
    play(QUEUE, 0, 0);
    // While playing, removing the task keeps the service and its notification. Once paused,
    // removing the task stops the service.
    service.get().onTaskRemoved(null);
    assertFalse(stopped());
    assertNotNull(notification());
    tap(0);
    service.get().onTaskRemoved(null);
    assertTrue(stopped());
  }

  @Test public void snapshotOfRunningAndStoppedService() throws Exception {
    // With no service, snapshot is only the running flag.
    assertEquals("{\"running\":false}", PlaybackService.snapshot());
    play(QUEUE, 2, 0);
    JSONObject s = state();
    assertTrue(PlaybackService.isRunning());
    assertEquals("tajweed", s.getString("course"));
    // Lesson 3 is the third item's. dur reports the 600000 ms as 600 seconds, and count is the
    // queue's three items.
    assertEquals(3, s.getInt("lesson"));
    assertEquals("three", s.getString("title"));
    assertEquals(600, s.getInt("dur"));
    assertEquals(3, s.getInt("count"));
    service.destroy();
    service = null;
    assertFalse(PlaybackService.isRunning());
    assertEquals("{\"running\":false}", PlaybackService.snapshot());
  }

  @Test public void diagnosticsKeepAtMostNineEvents() throws Exception {
    play(QUEUE, 0, 0);
    // Start plus four toggles. The event list must come back as nine lines, and since the fourth
    // toggle resumes play, the newest line is wakelock-on.
    for (int k = 0; k < 4; k++) cmd(PlaybackService.A_TOGGLE);
    JSONObject d = new JSONObject(PlaybackService.diagnostics(app));
    assertTrue(d.getBoolean("running"));
    assertTrue(d.getBoolean("playing"));
    assertTrue(d.getBoolean("wakelock"));
    String[] events = d.getString("events").split("\n");
    assertEquals(9, events.length);
    assertTrue(events[8].endsWith(" wakelock-on"));   // the last toggle resumed
  }

  @Test public void repostShowsTheNotificationAgain() {
    play(QUEUE, 0, 0);
    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    // With every notification cancelled, repost must post the playing item's notification again.
    PlaybackService.repost();
    assertEquals("one", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
  }

  // Downloaded files over 512 bytes win, under the item's own voice if it has one; items with no
  // source are skipped.
  @Test public void sourcePreferenceAndSkipping() throws Exception {
    // a.mp3 is 513 bytes, over 512, so it plays from disk. b.mp3 is exactly 512, so its remote URL
    // is used. c.mp3 lies under the item's own voice.
    File husary = new File(app.getFilesDir(), "audio/husary"), minshawi = new File(app.getFilesDir(), "audio/minshawi");
    husary.mkdirs();
    minshawi.mkdirs();
    Files.write(new File(husary, "a.mp3").toPath(), new byte[513]);
    Files.write(new File(husary, "b.mp3").toPath(), new byte[512]);
    Files.write(new File(minshawi, "c.mp3").toPath(), new byte[513]);
    media(new File(husary, "a.mp3").getPath());
    media(new File(minshawi, "c.mp3").getPath());
    play("{\"voice\":\"husary\",\"items\":[{\"file\":\"a.mp3\",\"remote\":\"https://example.org/1.mp3\"},"
        + "{\"file\":\"b.mp3\",\"remote\":\"https://example.org/2.mp3\"},{\"title\":\"none\"},"
        + "{\"file\":\"c.mp3\",\"voice\":\"minshawi\"}]}", 0, 0);
    // Two nexts go from 0 to 1, then past the sourceless item 2 to item 3, and no player is made
    // for the skipped item.
    cmd(PlaybackService.A_NEXT);
    cmd(PlaybackService.A_NEXT);
    assertAt(3, true);
    assertEquals(3, players.size());
    assertEquals(DataSource.toDataSource(new File(husary, "a.mp3").getPath()), players.get(0).getDataSource());
    assertEquals(DataSource.toDataSource("https://example.org/2.mp3"), players.get(1).getDataSource());
    assertEquals(DataSource.toDataSource(new File(minshawi, "c.mp3").getPath()), players.get(2).getDataSource());
  }

  @Test public void startIndexClampedAndPosAppliedOnceInSeconds() throws Exception {
    // Index 7 clamps to the last item, 2, and -1 clamps to 0.
    play(QUEUE, 7, 0);
    assertAt(2, true);
    play(QUEUE, -1, 30);
    assertAt(0, true);
    // pos is given in seconds and applies only to the starting item, so the next item starts at 0.
    assertEquals(30, state().getInt("pos"));
    cmd(PlaybackService.A_NEXT);
    assertAt(1, true);
    assertEquals(0, state().getInt("pos"));
    // An item that can't be opened passes on to the next, which starts at 0.
    ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.org/0.mp3"), new IOException());
    // Item 0 throws on open, so play starts at item 1 from 0, not from the requested 30.
    play("{\"items\":[{\"remote\":\"https://example.org/0.mp3\"},{\"remote\":\"https://example.org/1.mp3\"}]}", 0, 30);
    assertAt(1, true);
    assertEquals(0, state().getInt("pos"));
  }

  @Test public void unreadableQueueOrNothingSavedStops() {
    // An unparseable queue stops the service, and so does a restart with nothing saved.
    play("not json", 0, 0);
    assertTrue(stopped());
    restartBySystem();
    assertTrue(stopped());
  }
}
