package dev.pages.readitback;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README), not part of the test run: launches MainActivity under
 * Robolectric and plays the page, which asks for the voices and then has the sentences given in
 * -Dtext read aloud, while Robolectric plays the phone. Prints what the page receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  private App app;
  private int printed;

  @Test
  public void readAloud() throws Exception {
    String text = System.getProperty("text", "Hello. This is Read It Back, reading aloud.");
    app = new App();
    App.Engine.defaultVoice = new Voice("en-us-x-phone", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Set.of());
    App.Engine.addVoice(App.Engine.defaultVoice);
    app.post("getVoices", "{}");
    app.engineStarts(TextToSpeech.SUCCESS);
    print();

    JSONObject options = new JSONObject()
      .put("chunks", new JSONArray(text.trim().split("(?<=[.!?])\\s+")))
      .put("pauses", new JSONArray("[0, 400]"))
      .put("title", "Read It Back");
    app.read(options.toString().replace("'", "\\u0027"));
    while (app.speakNext()) print();
    print();
  }

  /** Prints what the page has received since the last print. */
  private void print() {
    for (; printed < App.Page.received.size(); printed++) {
      JSONObject message = App.Page.received.get(printed);
      String event = app.listeners.get(message.optString("callbackId"));
      Object data = message.has("error") ? "rejected " + message.opt("error") : message.opt("data");
      if (data == null) data = "resolved";
      System.out.println(event != null ? "event " + event + " " + data : message.optString("methodName") + " -> " + data);
    }
  }
}
