/*
 * Plays short synthesized beeps and spoken Polish prompts for intercom events, both routed as
 * voice-communication audio. Tones are built as PCM sine segments and played one after another on
 * a single background thread. Speech runs through a lazily created TextToSpeech engine on the main
 * looper, and a listener is told when speech starts or stops so other audio can be ducked.
 * Network-loss prompts are delayed by a cancellable main-thread runnable, and a flag ties the
 * later reconnect prompt to an earlier loss prompt. After release() every entry point returns
 * early.
 */
package pl.lorlatro.app.intercom;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Short earcons and Polish voice prompts (connect/PTT/reconnect) played on
 * {@link AudioAttributes#USAGE_VOICE_COMMUNICATION}.
 */
public final class IntercomEarcons {

    /**
     * Each value maps in playTone to one or two fixed sine segments, given as frequency in Hz,
     * duration in ms and volume from 0 to 1.
     */
    public enum Tone {
        CONNECTED,
        NETWORK_LOST,
        RECONNECTED,
        PTT_DOWN,
        PTT_UP,
        MUTED,
        UNMUTED,
        SERVER_MUTED
    }

    /** Notified when TTS speech starts or ends, so other audio can be ducked. */
    public interface DuckingListener {
        void onDuckingChanged(boolean duckingActive);
    }

    private static final int SAMPLE_RATE = 16_000;

    /** 5 s hysteresis before the "network lost" prompt. */
    private static final long NETWORK_LOSS_HYSTERESIS_MS = 5_000L;

    private final Context context;
    /**
     * Engine creation, speak calls and teardown are all posted here, which is why tts and
     * ttsInitializing are plain fields rather than volatile.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker plays segments strictly in order because playSine blocks until its segment
     * ends, so two-part tones and back-to-back tones never overlap.
     */
    private final ExecutorService audioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Gives each utterance a distinct id such as "icm-1", then "icm-2".
     */
    private final AtomicInteger utteranceSeq = new AtomicInteger();

    private final DuckingListener duckingListener;

    private volatile boolean released;
    private volatile boolean earconsEnabled = true;
    private volatile boolean ttsEnabled;
    private TextToSpeech tts;
    private boolean ttsInitializing;
    private volatile boolean ttsReady;

    /**
     * Set only when the delayed loss alert actually plays, so onNetworkRestored announces a
     * reconnect only after an announced loss.
     */
    private volatile boolean networkLossAlertEmitted;

    private final Runnable networkLossAlertRunnable = () -> {
        if (released) return;
        networkLossAlertEmitted = true;
        playTone(Tone.NETWORK_LOST);
        speakPl("Brak zasięgu");
    };

    public IntercomEarcons(Context context, DuckingListener duckingListener) {
        this.context = context.getApplicationContext();
        this.duckingListener = duckingListener;
    }

    public void setEarconsEnabled(boolean enabled) {
        earconsEnabled = enabled;
    }

    /**
     * Enabling posts engine creation ahead of time, because speakPl drops any prompt that arrives
     * before the engine reports ready.
     */
    public void setTtsEnabled(boolean enabled) {
        ttsEnabled = enabled;
        if (enabled && !released) {
            mainHandler.post(this::ensureTtsInitialized);
        }
    }

    /** Only emits the network-lost alert once 5 s elapse with no restore. */
    public void onNetworkLost() {
        if (released) return;
        // Removing before re-posting restarts the 5 s window on every call: a loss at t=0 and
        // another at t=3 s fire the alert at t=8 s unless a restore comes first.
        mainHandler.removeCallbacks(networkLossAlertRunnable);
        mainHandler.postDelayed(networkLossAlertRunnable, NETWORK_LOSS_HYSTERESIS_MS);
    }

    public void onNetworkRestored() {
        if (released) return;
        // A restore inside the window cancels the alert, so a brief drop plays nothing at all.
        mainHandler.removeCallbacks(networkLossAlertRunnable);
        if (networkLossAlertEmitted) {
            networkLossAlertEmitted = false;
            playTone(Tone.RECONNECTED);
            speakPl("Wróciłeś do pokoju");
        }
    }

    /**
     * Clears the pending alert and the emitted flag without playing anything, so the next restore
     * stays silent.
     */
    public void resetNetworkLossHysteresis() {
        mainHandler.removeCallbacks(networkLossAlertRunnable);
        networkLossAlertEmitted = false;
    }

    public void playTone(Tone tone) {
        if (released) return;
        if (!earconsEnabled || tone == null) return;
        audioExecutor.execute(() -> {
            // Checked again on the worker because release() can happen while this task is still
            // queued.
            if (released) return;
            switch (tone) {
                case CONNECTED:
                    playSine(660, 70, 0.22);
                    playSine(880, 90, 0.24);
                    break;
                case NETWORK_LOST:
                    playSine(520, 95, 0.26);
                    playSine(390, 140, 0.26);
                    break;
                case RECONNECTED:
                    playSine(587, 70, 0.22);
                    playSine(880, 110, 0.24);
                    break;
                case PTT_DOWN:
                    playSine(920, 35, 0.18);
                    break;
                case PTT_UP:
                    playSine(620, 35, 0.16);
                    break;
                case MUTED:
                    playSine(440, 80, 0.20);
                    break;
                case UNMUTED:
                    playSine(740, 80, 0.20);
                    break;
                case SERVER_MUTED:
                    playSine(440, 90, 0.25);
                    playSine(349, 130, 0.25);
                    break;
                default:
                    break;
            }
        });
    }

    /** Speaks a Polish prompt, queued after any utterance already playing. */
    public void speakPl(String text) {
        if (released) return;
        if (!ttsEnabled || text == null) return;
        // Whitespace-only text is dropped, and the trimmed text is what gets spoken.
        if (text.trim().isEmpty()) return;
        String payload = text.trim();
        mainHandler.post(() -> {
            if (released || !ttsEnabled) return;
            ensureTtsInitialized();
            // If the engine is still initializing, or its language setup failed, the prompt is
            // discarded rather than buffered.
            if (!ttsReady || tts == null) return;
            String utteranceId = "icm-" + utteranceSeq.incrementAndGet();
            // QUEUE_ADD appends the prompt, so a reconnect prompt waits for a loss prompt that is
            // still being spoken.
            tts.speak(payload, TextToSpeech.QUEUE_ADD, null, utteranceId);
        });
    }

    public void release() {
        // The flag is set first so that already-queued tone and speech tasks bail out at their own
        // checks.
        released = true;
        // This drops the pending loss alert and any queued speak posts; the engine teardown below
        // is posted afterwards so it is not removed too.
        mainHandler.removeCallbacksAndMessages(null);
        // Interrupts a segment that is currently playing, which ends the sleep in playSine and
        // releases its track.
        audioExecutor.shutdownNow();
        if (duckingListener != null) {
            // Forces ducking off so other audio does not stay lowered if speech was cut
            // mid-utterance.
            duckingListener.onDuckingChanged(false);
        }
        mainHandler.post(() -> {
            if (tts != null) {
                try {
                    tts.stop();
                    tts.shutdown();
                } catch (Exception ignored) {
                    // ignore
                }
                tts = null;
                ttsReady = false;
                ttsInitializing = false;
            }
        });
    }

    private void ensureTtsInitialized() {
        // Guards against creating a second engine while one exists or is still initializing.
        if (released || tts != null || ttsInitializing) return;
        ttsInitializing = true;
        tts = new TextToSpeech(
            context,
            status -> {
                ttsInitializing = false;
                // If release() ran during initialization, the new engine is shut down here instead
                // of being marked ready.
                if (released) {
                    if (tts != null) {
                        tts.shutdown();
                        tts = null;
                    }
                    return;
                }
                // The tts null check covers the case where teardown already cleared the field
                // before this callback ran.
                if (status != TextToSpeech.SUCCESS || tts == null) {
                    return;
                }
                Locale pl = Locale.forLanguageTag("pl-PL");
                int langRes = tts.setLanguage(pl);
                if (langRes == TextToSpeech.LANG_MISSING_DATA || langRes == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // A missing or unsupported Polish voice leaves ttsReady false while tts stays
                    // non-null, so no retry happens and every later prompt is skipped.
                    return;
                }
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
                tts.setAudioAttributes(attrs);
                tts.setOnUtteranceProgressListener(
                    new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                            // Start ducks other audio; done and error both undo it, so each
                            // utterance should leave ducking off.
                            if (duckingListener != null && !released) {
                                duckingListener.onDuckingChanged(true);
                            }
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            if (duckingListener != null) {
                                duckingListener.onDuckingChanged(false);
                            }
                        }

                        @Override
                        public void onError(String utteranceId) {
                            if (duckingListener != null) {
                                duckingListener.onDuckingChanged(false);
                            }
                        }
                    }
                );
                ttsReady = true;
            }
        );
    }

    private void playSine(int hz, int durationMs, double volume) {
        // For example, 70 ms gives 70 * 16000 / 1000 = 1120 samples, and the fade is min(280, 160)
        // = 160 samples, which is 10 ms at each end.
        int samples = Math.max(1, durationMs * SAMPLE_RATE / 1000);
        // Short segments fade over a quarter of their length: 35 ms gives 560 samples and a
        // 140-sample fade.
        int fadeSamples = Math.min(samples / 4, 160);
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            double envelope = 1.0;
            if (fadeSamples > 0) {
                if (i < fadeSamples) {
                    // A linear ramp in and out stops the tone from starting or ending with a
                    // click.
                    envelope = (double) i / fadeSamples;
                } else if (i > samples - fadeSamples) {
                    envelope = (double) (samples - i) / fadeSamples;
                }
            }
            double angle = 2.0 * Math.PI * hz * i / SAMPLE_RATE;
            // The peak amplitude is volume times 32767, so a volume of 0.22 peaks near 7209.
            pcm[i] = (short) Math.round(Math.sin(angle) * volume * envelope * Short.MAX_VALUE);
        }

        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        AudioFormat format = new AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build();

        AudioTrack track = null;
        try {
            track = new AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(format)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(samples * 2)
                .build();
            if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                return;
            }
            track.write(pcm, 0, samples);
            track.play();
            // play() returns at once in static mode, so the thread sleeps for the clip plus a 15
            // ms margin before stop and release, and this keeps the tail from being cut off.
            Thread.sleep(durationMs + 15L);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that shutdownNow set, and the finally block still
            // releases the track.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // Audio best-effort.
        } finally {
            if (track != null) {
                try {
                    track.stop();
                } catch (Exception ignored) {
                    // ignore
                }
                track.release();
            }
        }
    }
}
