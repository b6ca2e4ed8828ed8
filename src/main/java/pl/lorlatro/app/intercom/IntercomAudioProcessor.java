/*
 * Implements a LiveKit audio processor that passes each captured microphone buffer through the VOX
 * gate and, when the gate decides not to transmit, zeroes that buffer in place. The sample rate
 * and channel count given at initialize and reset are clamped and handed to the gate with every
 * buffer. Transmit-state changes go to a listener. While the session bridge is streaming mic
 * levels, the gate's level and open state are sent to it, limited by a throttle.
 */
package pl.lorlatro.app.intercom;

import androidx.annotation.NonNull;

import io.livekit.android.audio.AudioProcessorInterface;

import java.nio.ByteBuffer;

/** VOX gate applied to the microphone capture stream; gated-off frames are zeroed. */
public final class IntercomAudioProcessor implements AudioProcessorInterface {

  public interface TransmitListener {
    void onTransmitChanged(boolean transmitting);
  }

  private final IntercomVoxGate voxGate;
  private final TransmitListener listener;
  private final IntercomLevelThrottle levelThrottle = new IntercomLevelThrottle(80L);
  /**
   * Defaults used until initializeAudioProcessing supplies real values.
   */
  private volatile int sampleRateHz = 48000;
  private volatile int numChannels = 1;
  private volatile boolean lastTransmitting;

  public IntercomAudioProcessor(IntercomVoxGate voxGate, TransmitListener listener) {
    this.voxGate = voxGate;
    this.listener = listener;
  }

  @NonNull
  @Override
  public String getName() {
    return "GOgpxIntercomVoxProcessor";
  }

  @Override
  public void initializeAudioProcessing(int sampleRate, int channels) {
    // Clamping keeps zero or bad values from reaching the gate: a rate of 0 becomes 8000 and 0
    // channels becomes 1.
    sampleRateHz = Math.max(8000, sampleRate);
    numChannels = Math.max(1, channels);
    voxGate.resetFilter();
  }

  @Override
  public void resetAudioProcessing(int newRate) {
    sampleRateHz = Math.max(8000, newRate);
    voxGate.resetFilter();
  }

  @Override
  public void processAudio(int numBands, int numFrames, ByteBuffer buffer) {
    if (buffer == null || numFrames <= 0) {
      return;
    }
    boolean transmit = voxGate.processPcm16Buffer(buffer, numFrames, numChannels, sampleRateHz);
    IntercomSessionBridge bridge = IntercomSessionBridge.getInstance();
    if (bridge.isMicLevelStreaming()) {
      long now = System.currentTimeMillis();
      if (levelThrottle.shouldEmit(now)) {
        bridge.emitMicLevel(voxGate.getLastLevelDb(), voxGate.isGateOpen());
      }
    }
    if (!transmit) {
      // Assumes 16-bit samples: 480 frames × 1 channel × 2 = 960 bytes.
      zeroPcmBuffer(buffer, numFrames * numChannels * 2);
    }
    // lastTransmitting starts false, so closed-gate buffers before the first open produce no
    // callback.
    if (transmit != lastTransmitting) {
      lastTransmitting = transmit;
      if (listener != null) {
        listener.onTransmitChanged(transmit);
      }
    }
  }

  private static void zeroPcmBuffer(ByteBuffer buffer, int byteLength) {
    // Absolute puts from the current position, capped at remaining(), zero the data without moving
    // the buffer position.
    int start = buffer.position();
    int len = Math.min(byteLength, buffer.remaining());
    for (int i = 0; i < len; i++) {
      buffer.put(start + i, (byte) 0);
    }
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
