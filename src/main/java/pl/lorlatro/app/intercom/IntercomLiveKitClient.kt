/*
 * Wraps one LiveKit room for an audio-only intercom. It connects the room, publishes the
 * microphone and turns room events into Listener callbacks and participant snapshots. Connecting
 * runs in a coroutine on an IO scope, while one long-lived collector handles room events. Remote
 * playback volume comes from shared state: a GSM-mute flag, a duck flag and a set of locally muted
 * identities. It is reapplied when any of these change, when a track is subscribed and after
 * reconnection. Microphone publishing combines the user's wish with server permission and the GSM
 * mute. release() has to be the last call, because it cancels the scope that later setters launch
 * into.
 */
package pl.lorlatro.app.intercom

import android.content.Context
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioProcessorInterface
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * LiveKit client for the intercom module.
 */
class IntercomLiveKitClient(
    private val context: Context,
    audioHandler: AudioHandler,
    capturePostProcessor: AudioProcessorInterface,
    private val listener: Listener,
) {
    /**
     * The SupervisorJob keeps one failing child, such as a microphone toggle, from cancelling the
     * event collector or other children. Work launched here runs on IO threads, so listener
     * callbacks from it arrive off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds only the latest connect attempt; each connect() cancels the previous one.
     */
    private var connectJob: Job? = null
    /**
     * Started once and kept across disconnect(); only release() cancels it.
     */
    private var eventCollectorJob: Job? = null

    /** User IDs with local client-side mute for that participant's incoming audio. */
    private val locallyMutedIdentities: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** GSM call mute: silences remote audio and keeps the microphone unpublished. */
    @Volatile private var remoteGsmMuted: Boolean = false

    /** Lowers the volume of remote participants while set. */
    @Volatile private var remoteDucked: Boolean = false

    /** User-desired mic state, applied after connecting and when the GSM mute changes. */
    @Volatile private var micPublishDesired: Boolean = true

    /** Runs mic toggles one at a time, so the last to run applies the latest wish. */
    private val micToggleMutex = Mutex()

    /**
     * Created once and reused across every connect/disconnect cycle until release(). Capture
     * applies noise suppression, echo cancellation, gain control and a high-pass filter.
     * Publishing sends mono audio at 24,000 bits per second with DTX and RED.
     */
    private val room: Room =
        LiveKit.create(
            appContext = context.applicationContext,
            options =
                RoomOptions(
                    adaptiveStream = false,
                    dynacast = false,
                    audioTrackCaptureDefaults =
                        LocalAudioTrackOptions(
                            noiseSuppression = true,
                            echoCancellation = true,
                            autoGainControl = true,
                            highPassFilter = true,
                            typingNoiseDetection = false,
                        ),
                    audioTrackPublishDefaults =
                        AudioTrackPublishDefaults(
                            audioBitrate = 24_000,
                            dtx = true,
                            red = true,
                            forceStereo = false,
                        ),
                ),
            overrides =
                LiveKitOverrides(
                    audioOptions =
                        AudioOptions(
                            audioOutputType = AudioType.CallAudioType(),
                            audioHandler = audioHandler,
                            audioProcessorOptions = AudioProcessorOptions(capturePostProcessor),
                        ),
                ),
        )

    /**
     * Callbacks come from coroutines on IO threads and also from whatever thread calls the public
     * setters, so implementations should not assume one thread.
     */
    interface Listener {
        fun onConnected()
        fun onReconnecting()
        fun onReconnected()
        fun onDisconnected(reason: DisconnectReason?, errorMessage: String?)
        fun onFailedToConnect(errorMessage: String?)
        fun onParticipantsChanged(participants: List<IntercomSessionState.ParticipantSnapshot>)
        fun onParticipantJoined(identity: String, displayName: String)
        fun onParticipantLeft(identity: String, displayName: String)
        fun onLocalPermissionsChanged(canPublish: Boolean)
        fun onLocalConnectionQualityChanged(quality: IntercomSessionState.ConnectionQualityLevel)
        // The targetUserId, muted and leaderMode arguments are null when the control packet does
        // not carry that field.
        fun onServerControlMessage(type: String, targetUserId: String?, muted: Boolean?, leaderMode: Boolean?)
    }

    /**
     * The desired mic state is stored before the coroutine starts, so later calls can override it
     * while the connect is still running. The collector is launched before the connect coroutine.
     */
    fun connect(rtcUrl: String, token: String, allowPublishInitially: Boolean) {
        micPublishDesired = allowPublishInitially
        connectJob?.cancel()
        startEventCollectorIfNeeded()
        connectJob = scope.launch {
            try {
                room.connect(
                    url = rtcUrl,
                    token = token,
                    options = ConnectOptions(autoSubscribe = true, audio = false, video = false),
                )
                val localPerms = room.localParticipant.permissions
                // Falls back to the caller's flag when the server has not sent permissions.
                val canPublish = localPerms?.canPublish ?: allowPublishInitially
                listener.onLocalPermissionsChanged(canPublish)
                // Reads micPublishDesired rather than the parameter, so a
                // setMicrophonePublished(false) issued during the connect wins.
                if (canPublish && micPublishDesired) {
                    setMicrophonePublishedInternal(true)
                }
                listener.onConnected()
                emitParticipantsSnapshot()
            } catch (e: CancellationException) {
                throw e
            } catch (err: Throwable) {
                // If the exception has no message, a fixed default message is passed instead.
                listener.onFailedToConnect(err.message ?: "Nie udało się połączyć z pokojem")
            }
        }
    }

    /**
     * Stores the wish synchronously so that connect(), a later GSM unmute and revocation handling
     * all see it. The actual toggle and the snapshot that follows happen asynchronously, and the
     * toggle reads the wish when it runs, so quick toggles end on the latest.
     */
    fun setMicrophonePublished(enabled: Boolean) {
        micPublishDesired = enabled
        scope.launch {
            micToggleMutex.withLock { setMicrophonePublishedInternal(micPublishDesired) }
            emitParticipantsSnapshot()
        }
    }

    /**
     * Effective state is enabled AND canPublish AND NOT remoteGsmMuted. For example, enabled=true
     * with GSM muted gives false. Outside CONNECTED or RECONNECTING nothing is changed, and
     * connect() applies micPublishDesired later. Any error other than cancellation leaves the mic
     * as it was and notifies no one.
     */
    private suspend fun setMicrophonePublishedInternal(enabled: Boolean) {
        try {
            val localPerms = room.localParticipant.permissions
            val canPublish = localPerms?.canPublish ?: true
            val shouldPublish = enabled && canPublish && !remoteGsmMuted
            if (room.state == Room.State.CONNECTED
                || room.state == Room.State.RECONNECTING
            ) {
                room.localParticipant.setMicrophoneEnabled(shouldPublish)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
        }
    }

    /**
     * Blank identities are rejected, so an empty identity never enters the set. The volume change
     * and the snapshot run on the caller's thread.
     */
    fun setParticipantLocallyMuted(identity: String, muted: Boolean) {
        if (identity.isBlank()) return
        if (muted) locallyMutedIdentities.add(identity) else locallyMutedIdentities.remove(identity)
        applyAllRemoteVolumes()
        emitParticipantsSnapshot()
    }

    /**
     * Volumes change at once, and every subscribed remote track goes to 0.0 while muted. The
     * microphone is recomputed asynchronously, so unmuting republishes only if the user still
     * wants the mic on.
     */
    fun setRemoteGsmMuted(muted: Boolean) {
        remoteGsmMuted = muted
        applyAllRemoteVolumes()
        scope.launch {
            micToggleMutex.withLock { setMicrophonePublishedInternal(micPublishDesired) }
        }
    }

    /**
     * When nothing is silenced, ducking sets remote tracks to 0.3 instead of 1.0.
     */
    fun setRemoteDucked(ducked: Boolean) {
        remoteDucked = ducked
        applyAllRemoteVolumes()
    }

    /**
     * Only empties the set. Volumes and snapshots catch up on the next reapply, such as a track
     * subscription, a reconnect or another setter.
     */
    fun clearLocalParticipantMutes() {
        locallyMutedIdentities.clear()
    }

    /**
     * Empty string until the room has assigned a local identity.
     */
    val localIdentity: String get() = room.localParticipant.identity?.value ?: ""
    val roomState: Room.State get() = room.state

    /**
     * Cancels a pending connect and leaves the room and collector ready for another connect().
     * Errors from the room disconnect are ignored.
     */
    fun disconnect() {
        connectJob?.cancel()
        runCatching { room.disconnect() }
    }

    /**
     * Order matters: disconnect first, then stop the collector and scope, then release the room.
     * After this, setters that launch coroutines do nothing.
     */
    fun release() {
        disconnect()
        eventCollectorJob?.cancel()
        scope.cancel()
        runCatching { room.release() }
    }

    private fun startEventCollectorIfNeeded() {
        // Guards against repeated connect() calls stacking several collectors on the same event
        // flow.
        if (eventCollectorJob?.isActive == true) return
        eventCollectorJob = scope.launch {
            room.events.events.collect { event ->
                when (event) {
                    is RoomEvent.Reconnecting -> listener.onReconnecting()
                    is RoomEvent.Reconnected -> {
                        // Reapplies the current mute and duck flags to the tracks present after
                        // reconnection.
                        applyAllRemoteVolumes()
                        listener.onReconnected()
                        emitParticipantsSnapshot()
                    }
                    is RoomEvent.Disconnected -> listener.onDisconnected(event.reason, event.error?.message)
                    is RoomEvent.FailedToConnect -> listener.onFailedToConnect(event.error?.message)
                    is RoomEvent.ParticipantConnected -> {
                        // A missing identity becomes an empty string, and a missing name falls
                        // back to the identity.
                        val identity = event.participant.identity?.value ?: ""
                        listener.onParticipantJoined(identity, event.participant.name ?: identity)
                        emitParticipantsSnapshot()
                    }
                    is RoomEvent.ParticipantDisconnected -> {
                        val identity = event.participant.identity?.value ?: ""
                        listener.onParticipantLeft(identity, event.participant.name ?: identity)
                        emitParticipantsSnapshot()
                    }
                    is RoomEvent.ParticipantNameChanged -> emitParticipantsSnapshot()
                    is RoomEvent.TrackSubscribed -> {
                        val t = event.track
                        // New remote audio tracks get their volume here, so a participant who
                        // joins while GSM-muted or ducked starts at 0.0 or 0.3.
                        if (t is RemoteAudioTrack) applyParticipantAudioVolume(event.participant, t)
                        emitParticipantsSnapshot()
                    }
                    is RoomEvent.TrackMuted, is RoomEvent.TrackUnmuted,
                    is RoomEvent.TrackPublished, is RoomEvent.TrackUnpublished,
                    is RoomEvent.ActiveSpeakersChanged -> emitParticipantsSnapshot()
                    is RoomEvent.ConnectionQualityChanged -> {
                        // Only the local participant's quality gets a dedicated callback; every
                        // change still refreshes the snapshot.
                        if (event.participant is LocalParticipant) {
                            listener.onLocalConnectionQualityChanged(mapQuality(event.quality))
                        }
                        emitParticipantsSnapshot()
                    }
                    is RoomEvent.ParticipantPermissionsChanged -> {
                        if (event.participant is LocalParticipant) {
                            // Missing permissions count as allowed. Revocation unpublishes the mic
                            // at once, but regaining permission does not republish it
                            // automatically.
                            val canPublish = event.newPermissions?.canPublish ?: true
                            listener.onLocalPermissionsChanged(canPublish)
                            if (!canPublish) setMicrophonePublishedInternal(false)
                        }
                        emitParticipantsSnapshot()
                    }
                    is RoomEvent.DataReceived -> handleDataPacket(event)
                    else -> { /* ignored */ }
                }
            }
        }
    }

    /** Handles server control packets only (topic `intercom.control`, no sending participant). */
    private fun handleDataPacket(event: RoomEvent.DataReceived) {
        if (event.participant != null || event.topic != "intercom.control") return
        // Invalid UTF-8 or JSON, and exceptions thrown by the listener, are caught here and the
        // packet is dropped without notice.
        runCatching {
            val raw = String(event.data, StandardCharsets.UTF_8)
            val json = JSONObject(raw)
            val type = json.optString("type", "")
            // An absent or JSON-null user_id gives null. Other values are converted to text, so
            // {"user_id": 42} yields "42".
            val targetUserId = if (json.has("user_id") && !json.isNull("user_id")) {
                json.optString("user_id")
            } else {
                null
            }
            // A present but non-boolean value reads as false unless it is the text "true". For
            // example, "muted":"yes" gives false.
            val muted = if (json.has("muted")) json.optBoolean("muted") else null
            val leaderMode = if (json.has("leader_mode")) json.optBoolean("leader_mode") else null
            // Packets without a type are not forwarded.
            if (type.isNotEmpty()) {
                listener.onServerControlMessage(type, targetUserId, muted, leaderMode)
            }
        }
    }

    private fun applyAllRemoteVolumes() {
        for (p in room.remoteParticipants.values) {
            for ((pub, audioTrack) in p.audioTrackPublications) {
                // Skips publications that are not subscribed or whose track is not remote audio.
                if (!pub.subscribed) continue
                val track = audioTrack as? RemoteAudioTrack ?: continue
                applyParticipantAudioVolume(p, track)
            }
        }
    }

    private fun applyParticipantAudioVolume(participant: RemoteParticipant, track: RemoteAudioTrack) {
        val id = participant.identity?.value ?: ""
        val silence =
            remoteGsmMuted || locallyMutedIdentities.contains(id)
        // Precedence is silence, then duck, then full volume. A participant who is locally muted
        // and also ducked gets 0.0; one who is only ducked gets 0.3.
        val volume = when {
            silence -> 0.0
            remoteDucked -> 0.3
            else -> 1.0
        }
        // A failing setVolume leaves that track at its previous volume.
        runCatching { track.setVolume(volume) }
    }

    /**
     * Builds a fresh list on every call and delivers it on the calling thread.
     */
    fun emitParticipantsSnapshot() {
        listener.onParticipantsChanged(buildSnapshots())
    }

    private fun buildSnapshots(): List<IntercomSessionState.ParticipantSnapshot> {
        val list = mutableListOf<IntercomSessionState.ParticipantSnapshot>()
        val localParticipant = room.localParticipant
        val localId = localParticipant.identity?.value ?: ""
        // The local entry comes first and is omitted until an identity exists.
        if (localId.isNotEmpty()) {
            val canPublish = localParticipant.permissions?.canPublish ?: true
            val pub = localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            // Counts as muted when there is no microphone publication, when it is muted, or when
            // publishing is not allowed. A mic unpublished through setMicrophoneEnabled(false)
            // therefore shows as muted.
            val muted = pub == null || pub.muted || !canPublish
            list.add(
                IntercomSessionState.ParticipantSnapshot(
                    localId,
                    localParticipant.name ?: localId,
                    true,
                    localParticipant.isSpeaking,
                    localParticipant.audioLevel,
                    muted,
                    false,
                    !canPublish,
                    mapQuality(localParticipant.connectionQuality),
                ),
            )
        }
        for (rp in room.remoteParticipants.values) {
            // Remote participants without an identity are left out. Order follows the iteration of
            // the remoteParticipants map.
            val identity = rp.identity?.value ?: continue
            val canPublish = rp.permissions?.canPublish ?: true
            val pub = rp.getTrackPublication(Track.Source.MICROPHONE)
            val muted = pub == null || pub.muted || !canPublish
            list.add(
                IntercomSessionState.ParticipantSnapshot(
                    identity,
                    rp.name ?: identity,
                    false,
                    rp.isSpeaking,
                    rp.audioLevel,
                    muted,
                    locallyMutedIdentities.contains(identity),
                    !canPublish,
                    mapQuality(rp.connectionQuality),
                ),
            )
        }
        return list
    }

    /**
     * Null and any quality not listed map to UNKNOWN.
     */
    private fun mapQuality(cq: ConnectionQuality?): IntercomSessionState.ConnectionQualityLevel =
        when (cq) {
            ConnectionQuality.EXCELLENT -> IntercomSessionState.ConnectionQualityLevel.EXCELLENT
            ConnectionQuality.GOOD -> IntercomSessionState.ConnectionQualityLevel.GOOD
            ConnectionQuality.POOR -> IntercomSessionState.ConnectionQualityLevel.POOR
            ConnectionQuality.LOST -> IntercomSessionState.ConnectionQualityLevel.LOST
            else -> IntercomSessionState.ConnectionQualityLevel.UNKNOWN
        }
}
