// Stand-in for the LiveKit Android SDK, written for this project because the real SDK (WebRTC
// native libraries and a media server) cannot run here. Only what the project calls is present.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions

object LiveKit {
    @JvmStatic
    @JvmOverloads
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room(appContext, options, overrides)
}

data class RoomOptions @JvmOverloads constructor(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions = LocalAudioTrackOptions(),
    val audioTrackPublishDefaults: AudioTrackPublishDefaults = AudioTrackPublishDefaults(),
)

class LiveKitOverrides @JvmOverloads constructor(
    val audioOptions: AudioOptions? = null,
)

class AudioOptions @JvmOverloads constructor(
    val audioOutputType: AudioType? = null,
    val audioHandler: AudioHandler? = null,
    val audioProcessorOptions: AudioProcessorOptions? = null,
)

sealed class AudioType {
    /** Voice-call audio (communication mode). */
    class CallAudioType : AudioType()
}

data class ConnectOptions @JvmOverloads constructor(
    val autoSubscribe: Boolean = true,
    val audio: Boolean = false,
    val video: Boolean = false,
)
