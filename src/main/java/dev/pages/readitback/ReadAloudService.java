package dev.pages.readitback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Reads the page out loud, in the background, with the screen off.
 *
 * <p>Runs as a foreground service, holds a wake lock, owns audio focus, shows a
 * media notification and registers with the system transport controls.
 *
 * <p>The page hands its job to this service through {@link ReadAloudPlugin},
 * which starts it; progress is reported back through {@link Listener}.
 */
public class ReadAloudService extends Service {

  static final String ACTION_SPEAK = "speak";
  static final String ACTION_PAUSE = "pause";
  static final String ACTION_RESUME = "resume";
  static final String ACTION_STOP = "stop";

  // The job waiting to be picked up. The page sets this, the service reads it.
  static volatile Request pending;

  // Where progress is reported to.
  static volatile Listener listener;

  // Lets the plugin know whether the service is alive.
  static volatile ReadAloudService instance;

  private static final String CHANNEL = "reading";
  private static final int NOTIFICATION_ID = 1;

  // How far ahead of the spoken word to queue audio. Keeping a few chunks ready
  // means there is no silence while the phone prepares the next one.
  private static final int AHEAD = 3;

  private final Handler main = new Handler(Looper.getMainLooper());

  private TextToSpeech tts;
  private AudioManager audio;
  private AudioFocusRequest focusRequest;
  private PowerManager.WakeLock wakeLock;
  private MediaSessionCompat session;

  /**
   * Volatile because snapshot() reads it from the plugin's thread.
   */
  private volatile Request request;

  // Where we are up to, and how far ahead we have queued.
  private int current;
  /**
   * -1 means nothing is queued yet.
   */
  private int queuedUpTo = -1;
  private int currentChar;
  private int currentOffset;

  /**
   * Raised for each new passage. Ids carry it, so callbacks from an earlier passage no longer
   * match and are dropped.
   */
  private int generation;
  private boolean playing;
  private boolean paused;
  private boolean ttsReady;

  private boolean noisyRegistered;
  /**
   * Set only for pauses caused by a temporary loss of audio focus; only those resume on their own
   * when focus returns.
   */
  private boolean pausedByFocus;

  /**
   * stopSelf uses the latest id, so a start command still waiting to be handled keeps the service
   * alive.
   */
  private int lastStartId;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    audio = (AudioManager) getSystemService(AUDIO_SERVICE);

    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReadItBack:reading");
    // Not reference counted: one release undoes any number of acquires, so the repeated acquire in
    // speakFrom never stacks.
    wakeLock.setReferenceCounted(false);

    NotificationManager manager = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel channel = new NotificationChannel(CHANNEL, "Reading aloud", NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
    }

    session = new MediaSessionCompat(this, "ReadItBack");
    session.setCallback(
      new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
          resume();
        }

        @Override
        public void onPause() {
          pause();
        }

        @Override
        public void onStop() {
          stopReading();
        }

        @Override
        public void onSkipToNext() {
          skip(1);
        }

        @Override
        public void onSkipToPrevious() {
          skip(-1);
        }
      }
    );

    tts =
      new TextToSpeech(
        this,
        status ->
          main.post(
            () -> {
              // Engine readiness and the fields around it are only changed on the main thread.
              ttsReady = status == TextToSpeech.SUCCESS;
              if (!ttsReady) {
                report(l -> l.onError("The phone's voice could not start. Check Settings > Text-to-speech on your phone."));
                stopReading();
                return;
              }
              tts.setAudioAttributes(attributes());
              tts.setOnUtteranceProgressListener(progress);
              // If a request arrived before the engine was ready, start it now.
              if (request != null && !paused) speakFrom(current, currentChar);
            }
          )
      );
  }

  private AudioAttributes attributes() {
    return new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    String action = intent == null ? null : intent.getAction();

    // Go foreground first, promptly; a service started as a foreground service
    // has only a short time to do so.
    goForeground();

    // No current job and no new one, for example a pause tapped after reading ended: stop instead
    // of idling in the foreground.
    if (request == null && !(ACTION_SPEAK.equals(action) && pending != null)) {
      // Nothing to read, so there is no reason to keep running.
      stopReading();
      return START_NOT_STICKY;
    }

    if (ACTION_SPEAK.equals(action) && pending != null) {
      // Start a new passage.
      request = pending;
      pending = null;
      generation++;
      current = 0;
      currentChar = 0;
      paused = false;
      pausedByFocus = false;
      // Starts at chunk 0. startSentence is only echoed back by snapshot().
      if (ttsReady) speakFrom(0, 0);
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_RESUME.equals(action)) {
      resume();
    } else if ("prev".equals(action)) {
      skip(-1);
    } else if (ACTION_STOP.equals(action)) {
      stopReading();
    }

    // If the service is killed it should not be restarted.
    return START_NOT_STICKY;
  }

  /** Start (or resume) reading from a given sentence and character. */
  private void speakFrom(int chunkIndex, int charIndex) {
    if (request == null || !ttsReady) return;
    if (chunkIndex >= request.chunks.size()) {
      finished();
      return;
    }
    // Focus not granted now: stay paused. A delayed request is granted later by a focus gain, which
    // resumes reading.
    if (!requestFocus()) {
      // Another app, such as a call, has the audio. Wait for focus to come back.
      paused = true;
      pausedByFocus = true;
      updateState();
      return;
    }

    applyVoice();
    // Drop anything still queued - we are jumping somewhere else.
    tts.stop();
    // Released before acquiring so the timeout below starts over.
    if (wakeLock.isHeld()) wakeLock.release();

    current = chunkIndex;
    currentChar = charIndex;
    currentOffset = charIndex;
    paused = false;
    playing = true;
    // A book can take hours. 6 hours is just a safety net so a wake lock that
    // somehow survives can never run the battery down overnight - it is released
    // whenever reading pauses or stops.
    wakeLock.acquire(6 * 60 * 60 * 1000L);
    registerNoisy();

    String chunk = request.chunks.get(chunkIndex);
    // Clamped, so an offset past the end speaks an empty string instead of throwing. For example,
    // a 10-character chunk at offset 15 gives substring(10), which is "".
    int offset = Math.min(charIndex, chunk.length());
    String rest = chunk.substring(offset);
    // An id such as "3:7:12" means passage 3, chunk 7, begun at character 12. The offset lets word
    // positions be mapped back onto the whole chunk.
    speak(rest, generation + ":" + chunkIndex + ":" + charIndex, TextToSpeech.QUEUE_FLUSH);
    queuedUpTo = chunkIndex;

    queueAhead();
    updateState();
    report(l -> l.onChunk(chunkIndex));
  }

  /** Keep a few chunks queued so the engine is never waiting on us. */
  private void queueAhead() {
    // Queues through chunk current + AHEAD, never past the last chunk. For example, with current
    // 4, chunks 5 to 7 are queued. Pause N plays just before chunk N.
    while (request != null && queuedUpTo < request.chunks.size() - 1 && queuedUpTo < current + AHEAD) {
      queuedUpTo++;
      int gap = request.pauses.get(queuedUpTo);
      if (gap > 0) {
        // A real silence between chunks.
        tts.playSilentUtterance(gap, TextToSpeech.QUEUE_ADD, generation + ":pause:" + queuedUpTo);
      }
      speak(request.chunks.get(queuedUpTo), generation + ":" + queuedUpTo + ":0", TextToSpeech.QUEUE_ADD);
    }
  }

  private void speak(String text, String utteranceId, int queueMode) {
    Bundle params = new Bundle();
    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
    tts.speak(text, queueMode, params, utteranceId);
  }

  private void applyVoice() {
    tts.setSpeechRate(request.rate);
    boolean set = false;
    if (request.voice != null && !request.voice.isEmpty()) {
      try {
        for (Voice voice : tts.getVoices()) {
          if (voice.getName().equals(request.voice)) {
            tts.setVoice(voice);
            set = true;
            break;
          }
        }
      } catch (Exception ignored) {}
    }
    // Falls back to the phone's language when no voice is named or the named voice is not found.
    if (!set) tts.setLanguage(Locale.getDefault());
  }

  private final UtteranceProgressListener progress =
    new UtteranceProgressListener() {
      @Override
      public void onStart(String utteranceId) {
        main.post(
          () -> {
            int chunk = chunkOf(utteranceId);
            if (chunk < 0 || request == null) return;
            // The first chunk was already reported by speakFrom.
            if (chunk == current) return;
            current = chunk;
            currentChar = 0;
            currentOffset = 0;
            report(l -> l.onChunk(chunk));
            updateNotification();
          }
        );
      }

      @Override
      public void onRangeStart(String utteranceId, int start, int end, int frame) {
        main.post(
          () -> {
            int chunk = chunkOf(utteranceId);
            if (chunk < 0 || chunk != current || request == null) return;
            int offset = offsetOf(utteranceId);
            // Positions count from where this utterance began. For example, resuming at character
            // 40 with a word reported at 5 gives 45.
            currentChar = offset + start;
            int charIndex = currentChar;
            report(l -> l.onWord(chunk, charIndex, offset + end));
          }
        );
      }

      @Override
      public void onDone(String utteranceId) {
        main.post(
          () -> {
            int chunk = chunkOf(utteranceId);
            // Callbacks arriving while paused are ignored.
            if (chunk < 0 || request == null || paused) return;
            // Done with the last chunk ends the passage. Otherwise the queue is topped up to stay
            // AHEAD chunks in front.
            if (chunk >= request.chunks.size() - 1) {
              finished();
              return;
            }
            queueAhead();
          }
        );
      }

      @Override
      public void onError(String utteranceId) {
        onError(utteranceId, TextToSpeech.ERROR);
      }

      @Override
      public void onError(String utteranceId, int errorCode) {
        main.post(
          () -> {
            int chunk = chunkOf(utteranceId);
            // A failed chunk counts as done, so reading moves on past it.
            if (chunk < 0 || paused) return;
            // Skip a chunk that failed rather than stopping the whole book.
            onDone(utteranceId);
          }
        );
      }

      // Stopping the engine is always deliberate; nothing to do here.
      @Override
      public void onStop(String utteranceId, boolean interrupted) {}
    };

  /**
   * Utterance ids are "generation:chunk:offset". The generation lets a callback
   * from a previous passage be ignored.
   */
  private int chunkOf(String utteranceId) {
    try {
      String[] parts = utteranceId.split(":");
      // Exactly three parts. Parsing a silence id, or an id from an earlier generation, gives -1.
      if (parts.length != 3) return -1;
      if (Integer.parseInt(parts[0]) != generation) return -1;
      return Integer.parseInt(parts[1]);
    } catch (Exception e) {
      return -1;
    }
  }

  private static int offsetOf(String utteranceId) {
    try {
      // Any id that cannot be parsed counts as starting at character 0.
      return Integer.parseInt(utteranceId.split(":")[2]);
    } catch (Exception e) {
      return 0;
    }
  }

  void pause() {
    if (request == null || paused) return;
    paused = true;
    pausedByFocus = false;
    tts.stop();
    // Nothing is spoken while paused, so the phone may sleep.
    if (wakeLock.isHeld()) wakeLock.release();
    updateState();
  }

  void resume() {
    if (request == null) return;
    // Also restarts when a job exists but nothing has been spoken yet.
    if (!paused && playing) return;
    speakFrom(current, currentChar);
  }

  private void skip(int delta) {
    if (request == null) return;
    // Clamped to the passage. For example, with 10 chunks and current 9, skipping +1 restarts
    // chunk 9 from its start.
    int target = Math.max(0, Math.min(request.chunks.size() - 1, current + delta));
    speakFrom(target, 0);
  }

  /** Where we are, so the page can pick up unfinished reading. */
  JSObject snapshot() {
    // Read once, so a stop on the main thread cannot clear it halfway through.
    Request request = this.request;
    if (request == null) return null;
    JSObject state = new JSObject();
    state.put("index", current);
    state.put("char", currentChar);
    state.put("startSentence", request.startSentence);
    state.put("playing", playing && !paused);
    state.put("paused", paused);
    return state;
  }

  private void finished() {
    report(Listener::onFinished);
    stopReading();
  }

  void stopReading() {
    // Reports the stop only once, on the change from playing.
    boolean wasPlaying = playing;
    playing = false;
    paused = false;
    request = null;
    if (tts != null) tts.stop();
    if (wakeLock.isHeld()) wakeLock.release();
    abandonFocus();
    unregisterNoisy();
    session.setActive(false);
    if (wasPlaying) report(l -> l.onState(false, false));
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf(lastStartId);
  }

  private boolean requestFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Built once, so abandonFocus releases the same request that was granted.
      if (focusRequest == null) {
        focusRequest =
          new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attributes())
            .setWillPauseWhenDucked(true)
            // Without this a request made during a call is refused and never hears of the gain.
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(focusListener, main)
            .build();
      }
      return audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    return audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
      == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  private void abandonFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
    } else {
      audio.abandonAudioFocus(focusListener);
    }
  }

  private final AudioManager.OnAudioFocusChangeListener focusListener =
    focusChange ->
      main.post(
        () -> {
          switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
              if (playing && !paused) {
                pause();
                // A permanent loss leaves reading paused. Only temporary losses resume on the next
                // focus gain.
                pausedByFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
              }
              break;
            case AudioManager.AUDIOFOCUS_GAIN:
              if (pausedByFocus) {
                pausedByFocus = false;
                resume();
              }
              break;
          }
        }
      );

  private final BroadcastReceiver noisy =
    new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Headphones unplugged or disconnected: pause rather than play out loud.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) pause();
      }
    };

  private void registerNoisy() {
    if (noisyRegistered) return;
    ContextCompat.registerReceiver(
      this,
      noisy,
      new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
      ContextCompat.RECEIVER_NOT_EXPORTED
    );
    noisyRegistered = true;
  }

  private void unregisterNoisy() {
    if (!noisyRegistered) return;
    unregisterReceiver(noisy);
    noisyRegistered = false;
  }

  private void goForeground() {
    // Before Android 10 no type is passed.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0;
    ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), type);
  }

  private void updateState() {
    boolean isPlaying = playing && !paused;
    session.setPlaybackState(
      new PlaybackStateCompat.Builder()
        .setActions(
          PlaybackStateCompat.ACTION_PLAY |
          PlaybackStateCompat.ACTION_PAUSE |
          PlaybackStateCompat.ACTION_PLAY_PAUSE |
          PlaybackStateCompat.ACTION_STOP |
          PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
          PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        )
        .setState(
          isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
          PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
          1.0f
        )
        .build()
    );
    // The session is active only while a passage is playing or paused.
    session.setActive(playing);
    updateNotification();
    report(l -> l.onState(isPlaying, paused));
  }

  private void updateNotification() {
    // Skipped when nothing is playing, so a stop is not followed by a fresh notification.
    if (!playing) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.notify(NOTIFICATION_ID, buildNotification());
  }

  private Notification buildNotification() {
    Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent content =
      PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    boolean isPlaying = playing && !paused;
    String text = request == null || current >= request.chunks.size() ? "" : request.chunks.get(current).trim();
    // Kept to 120 characters: 117 characters plus "...".
    if (text.length() > 120) text = text.substring(0, 117) + "...";

    return new androidx.core.app.NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(request != null && request.title != null ? request.title : "Read It Back")
      .setContentText(text)
      .setContentIntent(content)
      .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
      .setOnlyAlertOnce(true)
      .setOngoing(isPlaying)
      // Swiping the notification away stops reading.
      .setDeleteIntent(action(ACTION_STOP, 4))
      .addAction(android.R.drawable.ic_media_previous, "Back", action("prev", 5))
      .addAction(
        isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
        isPlaying ? "Pause" : "Play",
        action(isPlaying ? ACTION_PAUSE : ACTION_RESUME, isPlaying ? 2 : 3)
      )
      .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", action(ACTION_STOP, 4))
      .setStyle(
        new NotificationCompat.MediaStyle()
          .setMediaSession(session.getSessionToken())
          .setShowActionsInCompactView(0, 1, 2)
      )
      .build();
  }

  private PendingIntent action(String name, int code) {
    Intent intent = new Intent(this, ReadAloudService.class).setAction(name);
    return PendingIntent.getService(this, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // We are a started service, not a bound one.
    return null;
  }

  private void report(Consumer<Listener> action) {
    Listener l = listener;
    if (l != null) action.accept(l);
  }

  @Override
  public void onDestroy() {
    instance = null;
    // Drops posted callbacks so none run against the released engine or session.
    main.removeCallbacksAndMessages(null);
    if (tts != null) tts.shutdown();
    if (wakeLock.isHeld()) wakeLock.release();
    unregisterNoisy();
    abandonFocus();
    session.release();
    super.onDestroy();
  }

  /**
   * Never returns null; the list is empty if the engine cannot list voices.
   */
  static List<Voice> listVoices(TextToSpeech engine) {
    List<Voice> result = new ArrayList<>();
    try {
      if (engine.getVoices() != null) result.addAll(engine.getVoices());
    } catch (Exception ignored) {}
    return result;
  }

  /** A job handed over by the page. */
  static class Request {

    final List<String> chunks;
    final List<Integer> pauses;
    final int startSentence;
    final String voice;
    final float rate;
    final String title;

    Request(List<String> chunks, List<Integer> pauses, int startSentence, String voice, float rate, String title) {
      this.chunks = chunks;
      this.pauses = pauses;
      this.startSentence = startSentence;
      this.voice = voice;
      this.rate = rate;
      this.title = title;
    }
  }

  interface Listener {
    void onChunk(int index);

    void onWord(int chunkIndex, int start, int end);

    void onState(boolean playing, boolean paused);

    void onFinished();

    void onError(String message);
  }
}
