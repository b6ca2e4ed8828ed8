// Stand-in for the LiveKit Android SDK, written for this project because the real SDK (WebRTC
// native libraries and a media server) cannot run here. Only what the project calls is present.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.concurrent.CopyOnWriteArrayList

open class Participant(
    identity: Identity?,
    name: String?,
    permissions: ParticipantPermission?,
) {
    data class Identity(val value: String)

    @Volatile var identity: Identity? = identity
    @Volatile var name: String? = name
    @Volatile var permissions: ParticipantPermission? = permissions
    @Volatile var isSpeaking: Boolean = false
    @Volatile var audioLevel: Float = 0f
    @Volatile var connectionQuality: ConnectionQuality = ConnectionQuality.UNKNOWN

    protected val trackPublications = CopyOnWriteArrayList<TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        trackPublications.firstOrNull { it.source == source }

    /** Microphone publications with their tracks (null while not subscribed). */
    val audioTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = trackPublications.filter { it.source == Track.Source.MICROPHONE }.map { it to it.track }
}

/** A participant on the far side; it comes with a subscribed microphone publication. */
class RemoteParticipant @JvmOverloads constructor(
    identity: String,
    name: String?,
    canPublish: Boolean = true,
) : Participant(Identity(identity), name, ParticipantPermission(canPublish)) {
    val audioTrack = RemoteAudioTrack()
    val micPublication = TrackPublication(Track.Source.MICROPHONE, audioTrack, subscribed = true, muted = false)

    init {
        trackPublications.add(micPublication)
    }
}

/** This device's participant; identity, name and permissions come from the access token. */
class LocalParticipant internal constructor(private val room: Room) : Participant(null, null, null) {
    /**
     * Publishes the microphone and starts capture, or unpublishes it and stops capture. Throws
     * when the room is neither connected nor reconnecting.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        synchronized(room.lock) {
            if (!enabled) {
                unpublishMicrophone()
                return
            }
            check(room.state == Room.State.CONNECTED || room.state == Room.State.RECONNECTING) {
                "Room is not connected"
            }
            if (getTrackPublication(Track.Source.MICROPHONE) != null) return
            val track = LocalAudioTrack(room.capturePostProcessor)
            trackPublications.add(TrackPublication(Track.Source.MICROPHONE, track, subscribed = true, muted = false))
            track.startCapture()
        }
    }

    internal fun unpublishMicrophone() {
        for (pub in trackPublications.filter { it.source == Track.Source.MICROPHONE }) {
            trackPublications.remove(pub)
            (pub.track as? LocalAudioTrack)?.stopCapture()
        }
    }
}

data class ParticipantPermission(val canPublish: Boolean)

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

data class AudioTrackPublishDefaults @JvmOverloads constructor(
    val audioBitrate: Int = 32_000,
    val dtx: Boolean = true,
    val red: Boolean = true,
    val forceStereo: Boolean = false,
)
