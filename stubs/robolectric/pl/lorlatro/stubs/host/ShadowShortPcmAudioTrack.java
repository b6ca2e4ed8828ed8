/*
 * Stand-in for the part of Android's audio output that Robolectric lacks: its AudioTrack takes
 * 8-bit and float PCM but drops 16-bit sample arrays, which the intercom's tones write. This hands
 * them on as the little-endian bytes they are, so they reach Robolectric's AudioTrack like any other
 * write. Registered in src/test/resources/robolectric.properties.
 */
package pl.lorlatro.stubs.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowShortPcmAudioTrack extends ShadowAudioTrack {
  @Implementation
  protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
    byte[] bytes = new byte[sizeInShorts * 2];
    for (int i = 0; i < sizeInShorts; i++) {
      bytes[2 * i] = (byte) audioData[offsetInShorts + i];
      bytes[2 * i + 1] = (byte) (audioData[offsetInShorts + i] >> 8);
    }
    int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
    return written < 0 ? written : written / 2;
  }
}
