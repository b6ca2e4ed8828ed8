// Stand-in for the LiveKit Android SDK, written for this project because the real SDK (WebRTC
// native libraries and a media server) cannot run here. Only what the project calls is present.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

enum class DisconnectReason {
    UNKNOWN_REASON,
    CLIENT_INITIATED,
    DUPLICATE_IDENTITY,
    SERVER_SHUTDOWN,
    PARTICIPANT_REMOVED,
    ROOM_DELETED,
    ROOM_CLOSED,
    USER_REJECTED,
    SIGNAL_CLOSE,
    CONNECTION_TIMEOUT,
}

/** Holds a flow of events; emitting never suspends. */
class EventListenable<T> {
    private val flow = MutableSharedFlow<T>(extraBufferCapacity = 64)

    val events: SharedFlow<T> = flow.asSharedFlow()

    /** Number of active collectors; an event emitted while this is 0 reaches no one. */
    val subscriberCount: Int get() = flow.subscriptionCount.value

    /** Returns false only if the buffer of 64 events is full and the event was dropped. */
    fun tryEmit(event: T): Boolean = flow.tryEmit(event)
}

sealed class RoomEvent(val room: Room) {
    class Reconnecting(room: Room) : RoomEvent(room)

    class Reconnected(room: Room) : RoomEvent(room)

    class Disconnected(room: Room, val reason: DisconnectReason?, val error: Throwable?) : RoomEvent(room)

    class FailedToConnect(room: Room, val error: Throwable?) : RoomEvent(room)

    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)

    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)

    class ParticipantNameChanged(room: Room) : RoomEvent(room)

    class TrackSubscribed(
        room: Room,
        val track: Track,
        val publication: TrackPublication,
        val participant: RemoteParticipant,
    ) : RoomEvent(room)

    class TrackMuted(room: Room) : RoomEvent(room)

    class TrackUnmuted(room: Room) : RoomEvent(room)

    class TrackPublished(room: Room) : RoomEvent(room)

    class TrackUnpublished(room: Room) : RoomEvent(room)

    class ActiveSpeakersChanged(room: Room) : RoomEvent(room)

    class ConnectionQualityChanged(
        room: Room,
        val participant: Participant,
        val quality: ConnectionQuality,
    ) : RoomEvent(room)

    class ParticipantPermissionsChanged(
        room: Room,
        val participant: Participant,
        val newPermissions: ParticipantPermission?,
    ) : RoomEvent(room)

    class DataReceived(
        room: Room,
        val data: ByteArray,
        val participant: RemoteParticipant?,
        val topic: String?,
    ) : RoomEvent(room)
}
