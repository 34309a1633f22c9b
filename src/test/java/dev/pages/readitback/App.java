/*
 * Drives MainActivity and its ReadAloud plugin end to end under Robolectric, playing the page, the
 * WebView, the system and the TTS engine. Calls go in through post, which hands a JSON envelope to
 * the bridge's androidBridge interface. Everything the bridge evaluates in the page is caught by
 * the Page shadow into a static list, which answer and events search by callback id. settle runs
 * the plugin thread, the main looper and pending service starts, so results are read only after it
 * or a method that calls it. Engine keeps utterances in a static queue that speakNext plays back
 * through the engine's progress listener; that queue, Page.received and defaultVoice are static
 * and are reset by the constructor.
 */
package dev.pages.readitback;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.v4.media.session.MediaSessionCompat;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the hosts around the app under Robolectric: launches MainActivity with the real Capacitor
 * bridge, posts the page's calls to the bridge as the page's JavaScript would and reads back what
 * the bridge sends the page, and plays the phone (Android starting the service from the intents
 * that the plugin sends, the TTS engine speaking what it was given).
 */
class App {

  final ActivityController<MainActivity> activity;
  final Bridge bridge;
  final Application application = RuntimeEnvironment.getApplication();
  /**
   * Null until settle sees the first start intent, and set back to null once the service stops
   * itself, so a stopped reading shows here as null.
   */
  ServiceController<ReadAloudService> service;
  /**
   * Maps each addListener call's callback id to its event name, so events can tell which event a
   * message carries.
   */
  final Map<String, String> listeners = new HashMap<>();
  /**
   * Counts up from 1, one per post, so every call gets a fresh callback id.
   */
  private int callbackId;
  /**
   * Passed as the start id of each onStartCommand, rising by one per delivered intent.
   */
  private int startId;

  App() {
    // These shadow lists are static and outlive a single test, so they are emptied before the
    // activity starts.
    Page.received.clear();
    Engine.queue.clear();
    Engine.defaultVoice = null;
    // Gives Robolectric a current WebView package, so anything asking for it during startup finds
    // one.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Granted up front so speak doesn't stop to ask for it; RulesTest revokes it to exercise the
    // prompt.
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // setup drives the activity through create, start and resume, which builds the Capacitor
    // bridge read on the next line.
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = activity.get().getBridge();
  }

  /**
   * Posts a call to the plugin as the page would, lets it run, and returns its callback id. The
   * options are JSON, written with ' for ".
   */
  String post(String method, String options) {
    String id = String.valueOf(++callbackId);
    // The bridge registers this object as the WebView's JavaScript interface named androidBridge,
    // and postMessage is what page script calls on it.
    MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    handler.postMessage(
      "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"ReadAloud\",\"methodName\":\"" + method +
      "\",\"options\":" + options.replace('\'', '"') + "}"
    );
    // The plugin runs the call off the caller's thread, so its answer exists only after settle.
    settle();
    return id;
  }

  /** What the bridge last sent the page for this call, or null while it is unanswered. */
  JSONObject answer(String id) {
    JSONObject last = null;
    for (JSONObject message : Page.received) {
      // Keeps the last match rather than the first, so a later resolve or reject for the same id
      // wins.
      if (id.equals(message.optString("callbackId"))) last = message;
    }
    return last;
  }

  JSONObject call(String method, String options) {
    return answer(post(method, options));
  }

  void listen(String... events) {
    // The callback id of the addListener call is the one the bridge reuses for every event it
    // sends to that listener.
    for (String event : events) listeners.put(post("addListener", "{\"eventName\":\"" + event + "\"}"), event);
  }

  /** The data of each event of this name that reached the page, oldest first. */
  List<JSONObject> events(String name) {
    List<JSONObject> result = new ArrayList<>();
    for (JSONObject message : Page.received) {
      // Messages for ids not in listeners, such as plain call answers, map to null and never
      // match.
      if (name.equals(listeners.get(message.optString("callbackId")))) result.add(message.optJSONObject("data"));
    }
    return result;
  }

  /** Starts reading with the engine up; the page listens to every event. */
  void read(String options) {
    // Listeners go first so the passage's first chunk and state events are caught, and the
    // engine's init comes last because nothing is queued until the engine reports its status.
    listen("chunk", "word", "state", "finished", "error");
    call("speak", options);
    engineStarts(TextToSpeech.SUCCESS);
  }

  /** The ids of the utterances waiting in the engine. */
  static List<String> ids() {
    List<String> ids = new ArrayList<>();
    for (String[] utterance : Engine.queue) ids.add(utterance[0]);
    return ids;
  }

  static String data(List<JSONObject> events) {
    StringBuilder all = new StringBuilder();
    // Each event's JSON, joined by single spaces into one string for comparison.
    for (JSONObject event : events) all.append(event).append(' ');
    return all.toString().trim();
  }

  /**
   * Runs what is waiting: the plugin's thread, the main thread, and Android starting the service
   * from each intent sent to it, until nothing is left.
   */
  void settle() {
    // At most 20 rounds, so a service that keeps sending itself intents can't hang the run.
    for (int round = 0; round < 20; round++) {
      CountDownLatch done = new CountDownLatch(1);
      // A marker task posted behind any plugin work already waiting on the bridge's executor; once
      // it has run, that work has run too.
      bridge.execute(done::countDown);
      try {
        done.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      // Then runs whatever the plugin posted to the main thread, including the startService calls
      // picked up below.
      shadowOf(Looper.getMainLooper()).idle();
      // A service that called stopSelf is destroyed here, as the system would, so the next start
      // intent builds a new one.
      if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
        service.destroy();
        service = null;
      }
      Intent intent = shadowOf(application).getNextStartedService();
      // No pending start intent means nothing more is waiting, so the loop ends early.
      if (intent == null) return;
      // The service is created once, and each later intent reaches that same instance through
      // onStartCommand.
      if (service == null) service = Robolectric.buildService(ReadAloudService.class, intent).create();
      service.withIntent(intent).startCommand(0, ++startId);
    }
  }

  /** The engine made last (the service's, or the one getVoices asks) finishes starting, with this status. */
  void engineStarts(int status) {
    // Calls the init listener by hand: the shadow engine never calls it, so the plugin waits on
    // init until this runs.
    shadowOf(engine()).getOnInitListener().onInit(status);
    settle();
  }

  TextToSpeech engine() {
    return ShadowTextToSpeech.getLastTextToSpeechInstance();
  }

  /** The engine plays the next utterance in its queue: start, each word, done. */
  boolean speakNext() {
    // Returning false on an empty queue lets callers loop with while (app.speakNext()).
    if (Engine.queue.isEmpty()) return false;
    String[] utterance = Engine.queue.remove(0);
    UtteranceProgressListener progress = progress();
    progress.onStart(utterance[0]);
    if (utterance[1] != null) {
      // Every run of non-spaces is reported as a word range; for 'One fine day.' that gives 0-3,
      // 4-8 and 9-13. A silence has null text and gets only start and done.
      Matcher word = Pattern.compile("\\S+").matcher(utterance[1]);
      while (word.find()) progress.onRangeStart(utterance[0], word.start(), word.end(), 0);
    }
    progress.onDone(utterance[0]);
    settle();
    return true;
  }

  UtteranceProgressListener progress() {
    return shadowOf(engine()).getUtteranceProgressListener();
  }

  Notification notification() {
    return shadowOf(application.getSystemService(NotificationManager.class)).getNotification(1);
  }

  /** The system hands a transport control (onPlay, onPause, onStop, onNext, onPrevious) to the media session. */
  void transport(String command) {
    // The service keeps its media session in a field named session, and mCbStub is the binder stub
    // the system calls into. Invoking the named method on it, with a calling package and two zero
    // ints, reaches the session callback the same way a system caller does.
    MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "session");
    Object callbacks = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
    ReflectionHelpers.callInstanceMethod(
      callbacks,
      command,
      ClassParameter.from(String.class, "com.android.systemui"),
      ClassParameter.from(int.class, 0),
      ClassParameter.from(int.class, 0)
    );
    settle();
  }

  /** The system tells the service's audio focus listener of a change. */
  void focus(int change) {
    // Uses the listener of the most recent audio focus request, so the service must already have
    // asked for focus.
    shadowOf(application.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    settle();
  }

  /** Plays the WebView: keeps each script that the bridge runs in the page, as the message it carries. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {

    /**
     * Shared by every WebView and across tests; App's constructor clears it.
     */
    static final List<JSONObject> received = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      try {
        // The bridge sends each message as one function call whose argument is JSON. The text
        // between the first ( and the last ) is that argument, and any script not shaped so fails
        // the test with the script attached.
        received.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
      } catch (Exception e) {
        throw new AssertionError(script, e);
      }
    }
  }

  /** The WebView's service worker part, which Robolectric doesn't have. */
  @Implements(ServiceWorkerController.class)
  public static class Workers {

    @Implementation
    protected static ServiceWorkerController getInstance() {
      // A controller with no service worker settings and a client setter that does nothing, so
      // WebView setup that asks for one can carry on.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /**
   * The phone's TTS engine: queues what it is given, ids with their text (null for a silence), and
   * speaks only when told to by speakNext.
   */
  @Implements(TextToSpeech.class)
  public static class Engine extends ShadowTextToSpeech {

    /**
     * Each entry is {utterance id, text}, with null text for a silence.
     */
    static final List<String[]> queue = new ArrayList<>();
    static Voice defaultVoice;

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
      // Always reports success, so the plugin never sees a speak failure here.
      return add(queueMode, utteranceId, text.toString());
    }

    @Implementation
    protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
      return add(queueMode, utteranceId, null);
    }

    @Implementation
    @Override
    protected int stop() {
      // stop empties the queue, so nothing queued before it can be played by speakNext.
      queue.clear();
      return super.stop();
    }

    @Implementation
    protected Voice getDefaultVoice() {
      return defaultVoice;
    }

    private static int add(int queueMode, String utteranceId, String text) {
      // QUEUE_FLUSH drops everything queued before; any other mode appends.
      if (queueMode == TextToSpeech.QUEUE_FLUSH) queue.clear();
      queue.add(new String[] { utteranceId, text });
      return TextToSpeech.SUCCESS;
    }
  }
}
