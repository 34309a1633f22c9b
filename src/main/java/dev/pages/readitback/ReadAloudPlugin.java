/*
 * Connects the web page to the background reading service. Page calls become either a shared
 * Request or an intent action sent to ReadAloudService. The service's Listener callbacks come back
 * here as "chunk", "word", "state", "finished" and "error" events. Plugin and service share state
 * only through static fields: listener, set on load; pending, the job handed over; and instance,
 * read to tell whether the service is alive.
 */
package dev.pages.readitback;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * The alias "notifications" is the key speak uses to check and request this permission.
 */
@CapacitorPlugin(
  name = "ReadAloud",
  permissions = {
    // Needed from Android 13 so the reading notification can show.
    @Permission(
      strings = { Manifest.permission.POST_NOTIFICATIONS },
      alias = "notifications"
    ),
  }
)
public class ReadAloudPlugin extends Plugin implements ReadAloudService.Listener {

  @Override
  public void load() {
    // Let the service report back to the page.
    ReadAloudService.listener = this;
  }

  @Override
  protected void handleOnDestroy() {
    // Clears the listener only if it still points here, so a plugin that registered itself later
    // keeps receiving reports.
    if (ReadAloudService.listener == this) {
      ReadAloudService.listener = null;
    }
  }

  // Ask the phone which voices it can speak with.
  @PluginMethod
  public void getVoices(PluginCall call) {
    // The engine exists only to list voices, and a one-element array lets the init callback reach
    // the engine the constructor returns.
    final TextToSpeech[] holder = new TextToSpeech[1];
    Handler handler = new Handler(Looper.getMainLooper());

    holder[0] = new TextToSpeech(
      getContext(),
      status ->
        handler.post(
          () -> {
            TextToSpeech speaker = holder[0];
            JSArray voices = new JSArray();
            // If the engine fails to start, the call still resolves, with an empty voices list.
            if (status == TextToSpeech.SUCCESS) {
              String defaultName = null;
              try {
                Voice systemDefault = speaker.getDefaultVoice();
                if (systemDefault != null) {
                  defaultName = systemDefault.getName();
                }
              } catch (Exception ignored) {}

              for (Voice voice : ReadAloudService.listVoices(speaker)) {
                // Hide voices that are not installed on the phone.
                Set<String> features = voice.getFeatures();
                if (features != null && features.contains("notInstalled")) continue;

                JSObject item = new JSObject();
                item.put("name", voice.getName());
                item.put("lang", voice.getLocale().toLanguageTag());
                item.put("network", voice.isNetworkConnectionRequired());
                // Higher means more natural.
                item.put("quality", voice.getQuality());
                // If no default could be read, defaultName stays null and every voice gets
                // "default" false.
                item.put("default", voice.getName().equals(defaultName));
                voices.put(item);
              }
            }

            JSObject result = new JSObject();
            result.put("voices", voices);
            call.resolve(result);
            // Each getVoices call creates its own engine and shuts it down once the call is
            // answered.
            speaker.shutdown();
          }
        )
    );
  }

  @PluginMethod
  public void speak(PluginCall call) {
    // Asks only while the answer is still open; granted or denied, reading starts, since
    // afterPermission calls start whatever the user chose.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") == PermissionState.PROMPT) {
      requestPermissionForAlias("notifications", call, "afterPermission");
      return;
    }
    start(call);
  }

  @PermissionCallback
  private void afterPermission(PluginCall call) {
    start(call);
  }

  private void start(PluginCall call) {
    try {
      // If chunks is absent, the failure lands in the catch and the call is rejected.
      JSONArray chunksJson = call.getArray("chunks");
      JSONArray pausesJson = call.getArray("pauses");
      List<String> chunks = new ArrayList<>(chunksJson.length());
      List<Integer> pauses = new ArrayList<>(chunksJson.length());
      for (int i = 0; i < chunksJson.length(); i++) {
        chunks.add(chunksJson.getString(i));
        // Pads pauses to one entry per chunk, because queueAhead looks up a pause for every chunk
        // index; for example, three chunks with pauses [400] give [400, 0, 0].
        pauses.add(pausesJson != null && i < pausesJson.length() ? pausesJson.getInt(i) : 0);
      }

      // Must be set before the speak intent, because the service starts a new passage only when it
      // finds pending set; startSentence is just echoed back by snapshot, and the service still
      // starts from chunk 0.
      ReadAloudService.pending =
        new ReadAloudService.Request(
          chunks,
          pauses,
          call.getInt("startSentence", 0),
          call.getString("voice", ""),
          call.getFloat("rate", 1.0f),
          call.getString("title", "Read It Back")
        );

      send(ReadAloudService.ACTION_SPEAK);
      // Resolves even when send fails, since send reports that failure as an "error" event.
      call.resolve();
    } catch (Exception error) {
      call.reject("Could not start reading: " + error.getMessage());
    }
  }

  @PluginMethod
  public void pause(PluginCall call) {
    // Without a running service there is nothing to pause, and a service started with no request
    // just stops itself again.
    if (ReadAloudService.instance != null) send(ReadAloudService.ACTION_PAUSE);
    call.resolve();
  }

  @PluginMethod
  public void resume(PluginCall call) {
    if (ReadAloudService.instance != null) send(ReadAloudService.ACTION_RESUME);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    if (ReadAloudService.instance != null) send(ReadAloudService.ACTION_STOP);
    call.resolve();
  }

  // The page asks where reading had got to, so it can pick up an unfinished
  // passage.
  @PluginMethod
  public void getState(PluginCall call) {
    ReadAloudService service = ReadAloudService.instance;
    JSObject state = service == null ? null : service.snapshot();
    if (state == null) {
      state = new JSObject();
      // An index of -1 tells the page there is no passage in progress.
      state.put("index", -1);
    }
    call.resolve(state);
  }

  private void send(String action) {
    try {
      Intent intent = new Intent(getContext(), ReadAloudService.class).setAction(action);
      // A service started this way must call startForeground promptly, which onStartCommand does
      // before anything else.
      ContextCompat.startForegroundService(getContext(), intent);
    } catch (Exception error) {
      // The phone can refuse to start a foreground service.
      onError("The phone didn't allow reading to start. Open the app and press Play.");
    }
  }

  @Override
  public void onChunk(int index) {
    JSObject data = new JSObject();
    data.put("index", index);
    notifyListeners("chunk", data);
  }

  @Override
  public void onWord(int chunkIndex, int start, int end) {
    JSObject data = new JSObject();
    data.put("index", chunkIndex);
    data.put("start", start);
    data.put("end", end);
    notifyListeners("word", data);
  }

  @Override
  public void onState(boolean playing, boolean paused) {
    JSObject data = new JSObject();
    data.put("playing", playing);
    data.put("paused", paused);
    notifyListeners("state", data);
  }

  @Override
  public void onFinished() {
    notifyListeners("finished", new JSObject());
  }

  @Override
  public void onError(String message) {
    JSObject data = new JSObject();
    data.put("message", message);
    notifyListeners("error", data);
  }
}
