// Stand-in for the LiveKit Android SDK, written for this project because the real SDK (WebRTC
// native libraries and a media server) cannot run here. Only what the project calls is present.
package io.livekit.android.room.track

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class Track {
    enum class Source { MICROPHONE, CAMERA, SCREEN_SHARE, UNKNOWN }
}

class TrackPublication(
    val source: Track.Source,
    @Volatile var track: Track?,
    @Volatile var subscribed: Boolean,
    @Volatile var muted: Boolean,
)

/** Playback of one remote participant's audio; only its volume is modelled. */
class RemoteAudioTrack : Track() {
    @Volatile private var currentVolume: Double = 1.0

    /** Last value given to setVolume, 1.0 at first. */
    val volume: Double get() = currentVolume

    fun setVolume(volume: Double) {
        currentVolume = volume
    }
}

data class LocalAudioTrackOptions @JvmOverloads constructor(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val highPassFilter: Boolean = true,
    val typingNoiseDetection: Boolean = true,
)

/**
 * The published microphone. While capturing, a thread reads 10 ms frames with AudioRecord, runs
 * each through the capture post-processor and then "sends" it: the processed frame becomes
 * lastSentFrame and framesSent goes up by one.
 */
class LocalAudioTrack internal constructor(
    private val processor: AudioProcessorInterface?,
) : Track() {
    /** The last frame sent to the room after processing (480 mono samples), or null. */
    @Volatile var lastSentFrame: ShortArray? = null
        private set

    @Volatile var framesSent: Long = 0
        private set

    @Volatile private var capturing = false
    private var thread: Thread? = null

    @Synchronized
    internal fun startCapture() {
        if (thread != null) return
        capturing = true
        thread = Thread(::captureLoop, "livekit-stub-capture").apply {
            isDaemon = true
            start()
        }
    }

    @Synchronized
    internal fun stopCapture() {
        capturing = false
        thread?.join(500)
        thread = null
    }

    private fun captureLoop() {
        val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val record =
            try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE,
                    CHANNEL,
                    ENCODING,
                    maxOf(minSize, FRAME_SAMPLES * 2 * 4),
                )
            } catch (e: Exception) {
                return
            }
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) return
            record.startRecording()
            processor?.initializeAudioProcessing(SAMPLE_RATE, 1)
            val frame = ShortArray(FRAME_SAMPLES)
            val buffer = ByteBuffer.allocateDirect(FRAME_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)
            var due = System.nanoTime()
            while (capturing) {
                var filled = 0
                while (filled < FRAME_SAMPLES) {
                    val n = record.read(frame, filled, FRAME_SAMPLES - filled)
                    if (n <= 0) return
                    filled += n
                }
                // A device's AudioRecord blocks until 10 ms of audio is there; a source that
                // returns at once (such as a test's) is held to the same pace.
                due += FRAME_NANOS
                val waitMs = (due - System.nanoTime()) / 1_000_000
                if (waitMs > 0) Thread.sleep(waitMs)
                buffer.clear()
                for (i in 0 until FRAME_SAMPLES) buffer.putShort(i * 2, frame[i])
                if (processor != null && processor.isEnabled()) {
                    processor.processAudio(1, FRAME_SAMPLES, buffer)
                }
                lastSentFrame = ShortArray(FRAME_SAMPLES) { buffer.getShort(it * 2) }
                framesSent++
            }
        } finally {
            runCatching { record.stop() }
            record.release()
        }
    }

    private companion object {
        const val SAMPLE_RATE = 48_000
        const val FRAME_SAMPLES = 480
        const val FRAME_NANOS = 10_000_000L
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }
}
