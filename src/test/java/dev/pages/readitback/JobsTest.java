/*
 * Runs each job of reading aloud through App: listing voices, starting a passage, reporting
 * progress, pausing and resuming, the media notification, system transport controls, audio focus
 * and noisy broadcasts, and failures to start or to speak. Each test gets a fresh App, and with it
 * a new activity and bridge. It drives that App only through page calls, engine callbacks and
 * system events, then checks what the page received and what the engine queue holds. The After
 * method destroys any service left running so that it can't carry into the next test.
 */
package dev.pages.readitback;

import static dev.pages.readitback.App.data;
import static dev.pages.readitback.App.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** One test for each job in shared/JOBS.md, from its start. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

  /**
   * Five chunks, a pause list, a startSentence of 7 that getState reports back, a voice name, a
   * rate of 1.5 and a notification title; ' stands for " as App.post expects.
   */
  static final String PASSAGE =
    "{'chunks':['One fine day.','Two.','Three.','Four.','Five.'],'pauses':[0,300],'startSentence':7," +
    "'voice':'en-gb-x-b','rate':1.5,'title':'A Book'}";

  /**
   * JUnit makes a new instance per test, so each test starts from a new App.
   */
  App app = new App();

  @After
  public void stopReading() {
    if (app.service != null) app.service.destroy();
  }

  @Test
  public void appStartsWithThePluginRegisteredAsTheServiceListener() {
    // An identity check: the plugin object the bridge holds is the very one the service reports
    // to.
    assertSame(app.bridge.getPlugin("ReadAloud").getInstance(), ReadAloudService.listener);
  }

  @Test
  public void listsTheInstalledVoicesAndMarksTheDefault() throws Exception {
    Voice british = new Voice("en-gb-x-b", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of());
    App.Engine.addVoice(british);
    App.Engine.addVoice(new Voice("de-x-net", Locale.GERMANY, Voice.QUALITY_LOW, Voice.LATENCY_HIGH, true, Set.of()));
    // A voice with the notInstalled feature is left out of the answer, as the expected list shows.
    App.Engine.addVoice(new Voice("fr-x-gone", Locale.FRANCE, 300, 300, false, Set.of("notInstalled")));
    App.Engine.defaultVoice = british;
    String id = app.post("getVoices", "{}");
    // getVoices answers only after its own engine reports init.
    app.engineStarts(TextToSpeech.SUCCESS);
    JSONObject voices = app.answer(id).getJSONObject("data");
    // Sorted by name before comparing, so the check doesn't depend on the engine's voice order;
    // qualities are the Voice constants' values, QUALITY_LOW being 200 and QUALITY_HIGH 400.
    assertEquals(
      new JSONObject(
        "{'voices':[{'name':'de-x-net','lang':'de-DE','network':true,'quality':200,'default':false}," +
        "{'name':'en-gb-x-b','lang':'en-GB','network':false,'quality':400,'default':true}]}"
      ).toString(),
      sorted(voices).toString()
    );
    // The engine made for getVoices is shut down once it has answered.
    assertTrue(shadowOf(app.engine()).isShutdown());
  }

  static JSONObject sorted(JSONObject voices) throws Exception {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < voices.getJSONArray("voices").length(); i++) list.add(voices.getJSONArray("voices").getJSONObject(i));
    list.sort((a, b) -> a.optString("name").compareTo(b.optString("name")));
    return new JSONObject().put("voices", new JSONArray(list));
  }

  @Test
  public void readsAPassageWithTheNamedVoiceAndRate() {
    App.Engine.addVoice(new Voice("en-gb-x-b", Locale.UK, 400, 200, false, Set.of()));
    app.listen("chunk");
    assertTrue(app.call("speak", PASSAGE).optBoolean("success"));
    app.engineStarts(TextToSpeech.SUCCESS);
    // Four chunks and one silence are queued at the start, not all five chunks; the silence id
    // carries pause in its middle field and comes right after chunk 0.
    assertEquals(List.of("1:0:0", "1:pause:1", "1:1:0", "1:2:0", "1:3:0"), ids());
    assertEquals("One fine day.", App.Engine.queue.get(0)[1]);
    assertEquals("en-gb-x-b", shadowOf(app.engine()).getCurrentVoice().getName());
    // A rate of 1.5 reaches the engine's params as 150, that is 1.5 times 100.
    assertEquals(150, ReflectionHelpers.<Bundle>getField(app.engine(), "mParams").getInt("rate"));
    // Only the first chunk event has fired, since nothing has been spoken yet.
    assertEquals("{\"index\":0}", data(app.events("chunk")));
  }

  @Test
  public void reportsProgressToThePage() {
    app.read(PASSAGE);
    // Plays the whole queue, including chunks queued as earlier ones finish, until the engine has
    // nothing left.
    while (app.speakNext()) {}
    assertEquals("{\"index\":0} {\"index\":1} {\"index\":2} {\"index\":3} {\"index\":4}", data(app.events("chunk")));
    // The first three words of 'One fine day.' come out with the offsets speakNext found.
    assertEquals(
      "{\"index\":0,\"start\":0,\"end\":3} {\"index\":0,\"start\":4,\"end\":8} {\"index\":0,\"start\":9,\"end\":13}",
      data(app.events("word").subList(0, 3))
    );
    // Only two state events: playing at the start and stopped at the end.
    assertEquals("{\"playing\":true,\"paused\":false} {\"playing\":false,\"paused\":false}", data(app.events("state")));
    assertEquals(1, app.events("finished").size());
    assertEquals(0, app.events("error").size());
  }

  @Test
  public void pausesResumesFromTheWordReachedAndStops() {
    app.read(PASSAGE);
    // Marks the word 'fine', chars 4 to 8, as reached in chunk 0 before pausing.
    app.progress().onRangeStart("1:0:0", 4, 8, 0);
    app.settle();
    app.call("pause", "{}");
    // Pausing releases the wake lock and empties the engine queue.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(App.Engine.queue.isEmpty());
    app.call("resume", "{}");
    // Resume speaks chunk 0 again from the reached word, so its text now begins at char 4.
    assertEquals("fine day.", App.Engine.queue.get(0)[1]);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // A word at 5 to 9 in the resumed text is reported as 9 to 13 in the chunk, because the resume
    // offset of 4 is added back.
    app.progress().onRangeStart(ids().get(0), 5, 9, 0);
    app.settle();
    assertEquals("{\"index\":0,\"start\":9,\"end\":13}", data(app.events("word").subList(1, 2)));
    assertEquals(
      "{\"playing\":true,\"paused\":false} {\"playing\":false,\"paused\":true} {\"playing\":true,\"paused\":false}",
      data(app.events("state"))
    );
    app.call("stop", "{}");
    // stop ends the service, removes the notification and clears the static instance.
    assertNull(app.service);
    assertNull(app.notification());
    assertNull(ReadAloudService.instance);
  }

  @Test
  public void tellsThePageWhereReadingGotTo() throws Exception {
    app.read(PASSAGE);
    app.speakNext();
    // Chunk 0 is done and chunk 1 has started with its first word at char 0; getState reports that
    // spot together with the passage's startSentence.
    app.progress().onStart("1:1:0");
    app.progress().onRangeStart("1:1:0", 0, 4, 0);
    app.settle();
    assertEquals(
      "{\"index\":1,\"char\":0,\"startSentence\":7,\"playing\":true,\"paused\":false}",
      app.call("getState", "{}").getJSONObject("data").toString()
    );
  }

  @Test
  public void showsAMediaNotification() throws Exception {
    app.read(PASSAGE);
    Notification shown = app.notification();
    assertEquals("A Book", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("One fine day.", shown.extras.getString(Notification.EXTRA_TEXT));
    // The three actions in order; the middle one toggles between Pause and Play.
    assertEquals("Back Pause Stop", shown.actions[0].title + " " + shown.actions[1].title + " " + shown.actions[2].title);
    assertEquals(
      new ComponentName(app.application, MainActivity.class),
      shadowOf(shown.contentIntent).getSavedIntent().getComponent()
    );
    // Pressing the middle action pauses, so it is redrawn as Play; sending the delete intent, as a
    // swipe away would, stops the service.
    shown.actions[1].actionIntent.send(0, null, null);
    app.settle();
    assertEquals("Play", app.notification().actions[1].title);
    app.notification().deleteIntent.send(0, null, null);
    app.settle();
    assertNull(app.service);
  }

  @Test
  public void followsTheSystemTransportControls() {
    app.read(PASSAGE);
    // onNext jumps to chunk 1 and onPrevious goes back to chunk 0; onPlay after the pause restarts
    // chunk 0 from its start, since no word had been reached.
    app.transport("onNext");
    assertEquals("1:1:0", ids().get(0));
    app.transport("onPrevious");
    assertEquals("1:0:0", ids().get(0));
    app.transport("onPause");
    assertTrue(App.Engine.queue.isEmpty());
    app.transport("onPlay");
    assertEquals("1:0:0", ids().get(0));
    app.transport("onStop");
    assertNull(app.service);
  }

  @Test
  public void pausesForOtherAudioAndUnpluggedHeadphones() {
    app.read(PASSAGE);
    // A transient loss pauses and a gain resumes at chunk 0.
    app.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertTrue(App.Engine.queue.isEmpty());
    app.focus(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals("1:0:0", ids().get(0));
    app.application.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    app.settle();
    assertTrue(App.Engine.queue.isEmpty());
    // The fourth state event is the pause from the noisy broadcast, after playing, paused and
    // playing again.
    assertEquals("{\"playing\":false,\"paused\":true}", data(app.events("state").subList(3, 4)));
  }

  @Test
  public void anEngineThatFailsToStartStopsReadingWithAnError() {
    app.listen("error");
    app.call("speak", PASSAGE);
    // The service's engine fails init, so the page gets this error and the service stops.
    app.engineStarts(TextToSpeech.ERROR);
    assertEquals(
      "{\"message\":\"The phone's voice could not start. Check Settings > Text-to-speech on your phone.\"}",
      data(app.events("error"))
    );
    assertNull(app.service);
  }

  @Test
  @Config(shadows = JobsTest.Refusing.class)
  public void aRefusedForegroundStartIsAnError() {
    app.listen("error");
    // Refusing makes startForegroundService throw, and the speak call turns that into this error
    // event.
    app.call("speak", PASSAGE);
    assertEquals(
      "{\"message\":\"The phone didn't allow reading to start. Open the app and press Play.\"}",
      data(app.events("error"))
    );
  }

  @Test
  public void aFailedChunkIsSkipped() {
    app.read(PASSAGE);
    while (!ids().get(0).equals("1:4:0")) app.speakNext();
    // The queue is emptied so that the error, not speakNext, decides what happens to the last
    // chunk.
    App.Engine.queue.clear();
    app.progress().onError("1:4:0", TextToSpeech.ERROR_SYNTHESIS);
    app.settle();
    // Skipping the failed last chunk ends the passage: one finished event, and the service stops.
    assertEquals(1, app.events("finished").size());
    assertNull(app.service);
  }

  /** The phone refuses to start a foreground service. */
  @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
  public static class Refusing extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
      // Every foreground start made under this shadow throws, as when the system refuses one.
      throw new ForegroundServiceStartNotAllowedException("not now");
    }
  }
}
