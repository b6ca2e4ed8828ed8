// Stand-in for the LiveKit Android SDK, written for this project because the real SDK (WebRTC
// native libraries and a media server) cannot run here. Only what the project calls is present.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessorInterface
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import org.json.JSONException
import org.json.JSONObject
import java.net.URI
import java.net.URISyntaxException
import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * One room connection. connect() checks the URL and the access token itself; everything the
 * server would send arrives through emitServerEvent().
 */
class Room @JvmOverloads constructor(
    val appContext: Context,
    val options: RoomOptions = RoomOptions(),
    val overrides: LiveKitOverrides = LiveKitOverrides(),
) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    internal val lock = Any()
    internal val capturePostProcessor: AudioProcessorInterface?
        get() = overrides.audioOptions?.audioProcessorOptions?.capturePostProcessor

    private val audioHandler = overrides.audioOptions?.audioHandler
    private var audioHandlerStarted = false
    private var released = false
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()

    @Volatile var state: State = State.DISCONNECTED
        private set

    val localParticipant = LocalParticipant(this)

    val events = EventListenable<RoomEvent>()

    /** A copy, in the order the participants joined. */
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(lock) { LinkedHashMap(remotes) }

    /**
     * Accepts a ws:// or wss:// URL with a host and a JWT access token whose payload holds `sub`
     * (identity), optionally `name`, `video.canPublish` and `exp`. Throws on anything else.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        synchronized(lock) {
            check(!released) { "Room was released" }
            // A running audio handler is kept, so connecting again from RECONNECTING does not
            // drop the audio route.
            if (state != State.DISCONNECTED) closeSession(keepAudioHandler = true)
            state = State.CONNECTING
        }
        try {
            checkUrl(url)
            val claims = readToken(token)
            synchronized(lock) {
                localParticipant.identity = Participant.Identity(claims.identity)
                localParticipant.name = claims.name
                localParticipant.permissions = ParticipantPermission(claims.canPublish)
                state = State.CONNECTED
            }
            startAudioHandler()
        } catch (e: Exception) {
            state = State.DISCONNECTED
            throw e
        }
        if (options.audio && localParticipant.permissions?.canPublish == true) {
            localParticipant.setMicrophoneEnabled(true)
        }
    }

    /** Leaves the room: stops the microphone and the audio handler and forgets the participants. */
    fun disconnect() {
        closeSession()
    }

    /** Disconnects for good; connect() fails afterwards. */
    fun release() {
        closeSession()
        synchronized(lock) { released = true }
    }

    /**
     * Plays the server: applies the event to this room (participants joining and leaving,
     * permissions, connection quality, reconnecting and disconnects) and then emits it to
     * room.events.events.
     */
    fun emitServerEvent(event: RoomEvent) {
        when (event) {
            is RoomEvent.ParticipantConnected -> synchronized(lock) {
                event.participant.identity?.let { remotes[it] = event.participant }
            }
            is RoomEvent.ParticipantDisconnected -> synchronized(lock) {
                event.participant.identity?.let { remotes.remove(it) }
            }
            is RoomEvent.Disconnected -> closeSession()
            is RoomEvent.Reconnecting -> state = State.RECONNECTING
            is RoomEvent.Reconnected -> state = State.CONNECTED
            is RoomEvent.ParticipantPermissionsChanged -> event.participant.permissions = event.newPermissions
            is RoomEvent.ConnectionQualityChanged -> event.participant.connectionQuality = event.quality
            else -> {}
        }
        events.tryEmit(event)
    }

    private fun startAudioHandler() {
        val alreadyStarted: Boolean
        synchronized(lock) {
            alreadyStarted = audioHandlerStarted
            audioHandlerStarted = true
        }
        if (!alreadyStarted) audioHandler?.start()
    }

    private fun closeSession(keepAudioHandler: Boolean = false) {
        val stopHandler: Boolean
        synchronized(lock) {
            localParticipant.unpublishMicrophone()
            remotes.clear()
            state = State.DISCONNECTED
            stopHandler = audioHandlerStarted && !keepAudioHandler
            if (stopHandler) audioHandlerStarted = false
        }
        if (stopHandler) audioHandler?.stop()
    }

    private class TokenClaims(val identity: String, val name: String?, val canPublish: Boolean)

    private fun checkUrl(url: String) {
        val uri =
            try {
                URI(url)
            } catch (e: URISyntaxException) {
                throw IllegalArgumentException("Invalid LiveKit URL: $url", e)
            }
        val scheme = uri.scheme?.lowercase()
        require((scheme == "ws" || scheme == "wss") && !uri.host.isNullOrEmpty()) {
            "LiveKit URL must be ws:// or wss:// with a host: $url"
        }
    }

    private fun readToken(token: String): TokenClaims {
        val parts = token.split('.')
        require(parts.size == 3 && parts.none { it.isEmpty() }) {
            "Access token is not a JWT (header.payload.signature)"
        }
        val payload =
            try {
                JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
            } catch (e: IllegalArgumentException) {
                throw IllegalArgumentException("Access token payload is not base64url", e)
            } catch (e: JSONException) {
                throw IllegalArgumentException("Access token payload is not JSON", e)
            }
        val identity = (payload.opt("sub") as? String)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Access token has no identity (sub)")
        if (payload.has("exp")) {
            val exp = payload.opt("exp") as? Number
                ?: throw IllegalArgumentException("Access token exp is not a number")
            check(exp.toLong() * 1000 > System.currentTimeMillis()) { "Access token has expired" }
        }
        val name = (payload.opt("name") as? String)?.takeIf { it.isNotEmpty() }
        val canPublish = payload.optJSONObject("video")?.optBoolean("canPublish", true) ?: true
        return TokenClaims(identity, name, canPublish)
    }
}
