/*
 * Decides whether intercom audio should pause for an external phone call by combining two signals:
 * loss of audio focus, and on API 31+ the device audio mode switching to in-call or ringtone.
 * start() requests transient, duckable focus with voice-communication attributes and registers the
 * mode listener. stop() removes both and clears every flag. Both callbacks run on the main thread
 * and set their own flag. notifyIfChanged reports the OR of the two flags to the Listener only
 * when it differs from the last reported value. Callbacks arriving while inactive are ignored.
 */
package pl.lorlatro.app.intercom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

/**
 * Holds audio focus while active. External calls are detected either as audio focus loss
 * or as call/ringtone audio mode changes (API 31+).
 */
final class IntercomAudioFocusManager {

  interface Listener {
    void onGsmPauseChanged(boolean paused);
  }

  private final Context context;
  private final AudioManager audioManager;
  private final Listener listener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final AudioManager.OnAudioFocusChangeListener focusListener = this::onAudioFocusChanged;

  private AudioFocusRequest audioFocusRequest;
  private volatile boolean active;
  private volatile boolean focusGranted;
  /**
   * The two sources are kept apart, so regaining focus does not clear a pause still held by the
   * call mode, and the reverse.
   */
  private volatile boolean gsmPausedByFocus;
  private volatile boolean gsmPausedByMode;
  /**
   * Last effective value reported to the listener or returned from start(); used to suppress
   * repeated notifications.
   */
  private volatile boolean lastEffectivePaused;

  @Nullable private Object modeChangedListenerObj;

  IntercomAudioFocusManager(
      @NonNull Context context,
      @NonNull AudioManager audioManager,
      @Nullable Listener listener) {
    this.context = context.getApplicationContext();
    this.audioManager = audioManager;
    this.listener = listener;
  }

  boolean isGsmPaused() {
    return gsmPausedByFocus || gsmPausedByMode;
  }

  boolean start() {
    // A second start() neither requests focus again nor adds another mode listener; it only
    // returns the current state.
    if (active || audioManager == null) {
      return isGsmPaused();
    }
    active = true;
    gsmPausedByFocus = false;
    // Seeding from the current mode means a call already in progress pauses at once. Because
    // lastEffectivePaused matches, the listener is not notified for it; the caller gets it from
    // the return value instead.
    gsmPausedByMode = isExternalCallMode(audioManager.getMode());
    lastEffectivePaused = gsmPausedByMode;

    // active is already true, so focus and mode callbacks delivered after this are acted on.
    requestAudioFocus();
    registerModeListener();
    return lastEffectivePaused;
  }

  void stop() {
    if (!active || audioManager == null) {
      return;
    }
    // Cleared first, so callbacks still queued on the main thread are dropped.
    active = false;
    unregisterModeListener();
    abandonAudioFocus();
    // Flags are reset without notifying the listener, so a pause ends silently on stop.
    gsmPausedByFocus = false;
    gsmPausedByMode = false;
    lastEffectivePaused = false;
  }

  /**
   * Transient and permanent loss both pause. AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK matches neither
   * branch, so ducking never pauses. Gain clears only a pause set here.
   */
  private void onAudioFocusChanged(int focusChange) {
    if (!active) {
      return;
    }
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
      gsmPausedByFocus = true;
      notifyIfChanged();
    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && gsmPausedByFocus) {
      gsmPausedByFocus = false;
      notifyIfChanged();
    }
  }

  /**
   * Example: the mode flag is already true and focus is then lost, so paused stays true, equals
   * the last value, and no callback fires.
   */
  private void notifyIfChanged() {
    boolean paused = isGsmPaused();
    if (paused == lastEffectivePaused) {
      return;
    }
    lastEffectivePaused = paused;
    if (listener != null) {
      listener.onGsmPauseChanged(paused);
    }
  }

  private void requestAudioFocus() {
    // Only a GRANTED result sets focusGranted. A delayed result, allowed by
    // setAcceptsDelayedFocusGain, leaves it false, so a later call would request again.
    if (audioManager == null || focusGranted) {
      return;
    }
    int result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioAttributes attrs =
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build();
      audioFocusRequest =
          new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
              .setAudioAttributes(attrs)
              .setAcceptsDelayedFocusGain(true)
              .setOnAudioFocusChangeListener(focusListener, mainHandler)
              .build();
      result = audioManager.requestAudioFocus(audioFocusRequest);
    } else {
      result = requestLegacyAudioFocus();
    }
    focusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  @SuppressLint("InlinedApi")
  @SuppressWarnings("deprecation")
  private int requestLegacyAudioFocus() {
    return audioManager.requestAudioFocus(
        focusListener,
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
  }

  private void abandonAudioFocus() {
    if (audioManager == null) {
      return;
    }
    // Without a built request, the legacy abandon runs with the same listener that
    // requestLegacyAudioFocus registered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
      audioManager.abandonAudioFocusRequest(audioFocusRequest);
      audioFocusRequest = null;
    } else {
      //noinspection deprecation
      audioManager.abandonAudioFocus(focusListener);
    }
    focusGranted = false;
  }

  private void registerModeListener() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return;
    }
    registerModeListenerApi31();
  }

  @RequiresApi(Build.VERSION_CODES.S)
  private void registerModeListenerApi31() {
    // Mirrors the focus handler: a call or ringtone mode pauses, and any other mode clears only a
    // pause set by mode.
    AudioManager.OnModeChangedListener modeListener =
        mode -> {
          if (!active) {
            return;
          }
          if (isExternalCallMode(mode)) {
            gsmPausedByMode = true;
            notifyIfChanged();
          } else if (gsmPausedByMode) {
            gsmPausedByMode = false;
            notifyIfChanged();
          }
        };
    // Kept as Object so the field type names no API 31 class; unregisterModeListener checks the
    // type before casting.
    modeChangedListenerObj = modeListener;
    audioManager.addOnModeChangedListener(ContextCompat.getMainExecutor(context), modeListener);
  }

  private void unregisterModeListener() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && modeChangedListenerObj instanceof AudioManager.OnModeChangedListener) {
      AudioManager.OnModeChangedListener l = (AudioManager.OnModeChangedListener) modeChangedListenerObj;
      // Removal errors are ignored, and the field is cleared regardless.
      try {
        audioManager.removeOnModeChangedListener(l);
      } catch (Exception ignored) {
      }
    }
    modeChangedListenerObj = null;
  }

  /**
   * MODE_IN_COMMUNICATION is not counted, so only in-call and ringtone modes pause.
   */
  static boolean isExternalCallMode(int mode) {
    return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE;
  }
}
