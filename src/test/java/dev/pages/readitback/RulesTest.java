/*
 * Checks the edge rules beneath the jobs: option checks, stale and silence callbacks, bounds on
 * skips, and how focus loss or refusal leaves reading. It also covers the notification's length
 * limit and default title, calls made with no passage, a failing voices engine and the
 * notification permission prompt. It uses the same App harness and PASSAGE as JobsTest, reading
 * the engine queue and the page's messages after each settle.
 */
package dev.pages.readitback;

import static dev.pages.readitback.App.data;
import static dev.pages.readitback.App.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioManager;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  App app = new App();

  @After
  public void stopReading() {
    if (app.service != null) app.service.destroy();
  }

  @Test
  public void speakNeedsChunksButNotPauses() {
    // A speak without chunks is rejected with a message that starts with this 25-character prefix,
    // and no service is started.
    assertEquals(
      "Could not start reading: ",
      app.call("speak", "{'pauses':[100]}").optJSONObject("error").optString("message").substring(0, 25)
    );
    assertNull(app.service);
    // With no pauses given, two chunks queue back to back with no silence between them.
    app.read("{'chunks':['A.','B.']}");
    assertEquals(List.of("1:0:0", "1:1:0"), ids());
  }

  @Test
  public void callbacksOfAnEarlierPassageAndOfSilencesAreIgnored() {
    app.read(JobsTest.PASSAGE);
    // A second speak takes over, and its ids start with 2; the callbacks below, for passage 1 and
    // for the 2:pause silence, must leave no trace.
    app.call("speak", "{'chunks':['New.','Newer.']}");
    app.progress().onStart("1:1:0");
    app.progress().onRangeStart("1:0:0", 0, 3, 0);
    app.progress().onDone("1:4:0");
    app.progress().onStart("2:pause:1");
    app.progress().onDone("2:pause:1");
    app.settle();
    // One chunk event for each passage start, both with index 0.
    assertEquals("{\"index\":0} {\"index\":0}", data(app.events("chunk")));
    assertTrue(app.events("word").isEmpty());
    assertTrue(app.events("finished").isEmpty());
    assertEquals(List.of("2:0:0", "2:1:0"), ids());
  }

  @Test
  public void skipsStayInsideThePassage() {
    app.read(JobsTest.PASSAGE);
    // onPrevious on the first chunk stays on it.
    app.transport("onPrevious");
    assertEquals("1:0:0", ids().get(0));
    app.progress().onStart("1:4:0");
    app.progress().onRangeStart("1:4:0", 2, 4, 0);
    app.settle();
    // onNext on the last chunk doesn't run past the end; only that chunk is queued.
    app.transport("onNext");
    assertEquals(List.of("1:4:0"), ids());
  }

  @Test
  public void aPermanentFocusLossStaysPaused() {
    app.read(JobsTest.PASSAGE);
    // After a permanent loss, a later gain doesn't resume.
    app.focus(AudioManager.AUDIOFOCUS_LOSS);
    app.focus(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(App.Engine.queue.isEmpty());
    assertEquals("{\"playing\":false,\"paused\":true}", data(app.events("state").subList(1, 2)));
  }

  @Test
  public void refusedFocusWaitsPausedForAGain() {
    ShadowAudioManager audio = shadowOf(app.application.getSystemService(AudioManager.class));
    // The focus request made when reading starts is refused, so nothing is queued and the page
    // sees paused.
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    app.read(JobsTest.PASSAGE);
    assertTrue(App.Engine.queue.isEmpty());
    assertEquals("{\"playing\":false,\"paused\":true}", data(app.events("state")));
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    // Once a gain arrives, reading starts at chunk 0.
    app.focus(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals("1:0:0", ids().get(0));
  }

  @Test
  public void theNotificationKeepsTo120CharactersAndHasADefaultTitle() {
    String long121 = "x".repeat(121);
    String long120 = "y".repeat(120);
    // The first chunk has two spaces on each side of 121 x's; trimmed it is 121 chars, over 120,
    // so it is cut to 117 plus ..., 120 in all. The 120-character chunk is shown whole.
    app.read("{'chunks':['  " + long121 + "  ','" + long120 + "']}");
    Notification shown = app.notification();
    // Options with no title give the default title.
    assertEquals("Read It Back", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("x".repeat(117) + "...", shown.extras.getString(Notification.EXTRA_TEXT));
    app.transport("onNext");
    assertEquals(long120, app.notification().extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void withNoPassageCallsJustResolve() throws Exception {
    for (String method : new String[] { "pause", "resume", "stop" }) {
      assertTrue(app.call(method, "{}").getBoolean("success"));
    }
    // No start intent was sent, and getState gives index -1 with no other fields.
    assertNull(shadowOf(app.application).getNextStartedService());
    assertEquals("{\"index\":-1}", app.call("getState", "{}").getJSONObject("data").toString());
  }

  @Test
  public void anEngineThatFailsGivesNoVoices() throws Exception {
    String id = app.post("getVoices", "{}");
    app.engineStarts(TextToSpeech.ERROR);
    // A failed engine answers getVoices with an empty list rather than an error.
    assertEquals("{\"voices\":[]}", app.answer(id).getJSONObject("data").toString());
  }

  @Test
  public void theNotificationPermissionIsAskedOnlyWhileUnanswered() {
    shadowOf(app.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    String id = app.post("speak", JobsTest.PASSAGE);
    // While the permission prompt is open, the speak call stays unanswered.
    assertNull(app.answer(id));
    PermissionsRequest asked = shadowOf(app.activity.get()).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    app.activity.get().onRequestPermissionsResult(
      asked.requestCode,
      asked.requestedPermissions,
      new int[] { PackageManager.PERMISSION_DENIED }
    );
    app.settle();
    // Even after denial, speak resolves and the service starts.
    assertTrue(app.answer(id).optBoolean("success"));
    assertNotNull(app.service);
    assertTrue(app.call("speak", JobsTest.PASSAGE).optBoolean("success"));
    // The second speak asks nothing new: the last request is still the same object.
    assertSame(asked, shadowOf(app.activity.get()).getLastRequestedPermission());
  }
}
