// Stand-in for the LiveKit Android SDK, written for this project because the real SDK (WebRTC
// native libraries and a media server) cannot run here. Only what the project calls is present.
package io.livekit.android.audio

import java.nio.ByteBuffer

/** Started when the room connects and stopped when it disconnects. */
interface AudioHandler {
    fun start()
    fun stop()
}

/**
 * Processes captured microphone audio in place: 16-bit little-endian PCM in a direct buffer,
 * 10 ms per call.
 */
interface AudioProcessorInterface {
    fun getName(): String
    fun initializeAudioProcessing(sampleRate: Int, channels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
    fun isEnabled(): Boolean
}

class AudioProcessorOptions @JvmOverloads constructor(
    val capturePostProcessor: AudioProcessorInterface? = null,
)
