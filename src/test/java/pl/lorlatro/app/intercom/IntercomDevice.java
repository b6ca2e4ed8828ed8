/* The device side the intercom job tests need beyond IntercomHarness. */
package pl.lorlatro.app.intercom;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;

import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.track.Track;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import pl.lorlatro.app.BridgeDriver;

final class IntercomDevice {
    private IntercomDevice() {}

    /**
     * Each tone segment written to an audio track, as ms of 16 kHz 16-bit PCM: CONNECTED is 70, 90;
     * MUTED, UNMUTED 80; PTT 35; SERVER_MUTED 90, 130; NETWORK_LOST 95, 140; RECONNECTED 70, 110.
     */
    static List<Integer> recordTones() {
        List<Integer> segmentsMs = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> segmentsMs.add(data.length / 32));
        return segmentsMs;
    }

    /** Reports the app's text-to-speech engine ready, with a Polish voice. */
    static ShadowTextToSpeech readyTts(BridgeDriver app) {
        app.waitUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pl-PL"));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        app.drain();
        return tts;
    }

    /** The only network comes up or goes away. */
    static void network(BridgeDriver app, boolean available) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (available) callback.onAvailable(ShadowNetwork.newInstance(1));
            else callback.onLost(ShadowNetwork.newInstance(1));
        }
        app.drain();
    }

    static void advance(BridgeDriver app, long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        app.drain();
    }

    /** The server's control packet on topic intercom.control. */
    static void control(BridgeDriver app, String json) {
        IntercomHarness.serverSends(app, new RoomEvent.DataReceived(IntercomHarness.room(app), json.getBytes(StandardCharsets.UTF_8), null, "intercom.control"));
    }

    static boolean micPublished(BridgeDriver app) {
        return IntercomHarness.room(app).getLocalParticipant().getTrackPublication(Track.Source.MICROPHONE) != null;
    }

    /** The participant in the last participantsChanged event, or null. */
    static JSONObject participant(BridgeDriver app, String identity) {
        List<JSONObject> events = app.events("participantsChanged");
        JSONArray list = events.isEmpty() ? new JSONArray() : events.get(events.size() - 1).optJSONArray("participants");
        for (int i = 0; i < list.length(); i++) {
            if (identity.equals(list.optJSONObject(i).optString("identity"))) return list.optJSONObject(i);
        }
        return null;
    }
}
