/*
 * Exchanges a reconnect token for fresh connection credentials through one blocking JSON POST,
 * returning a Result instead of throwing. Input checks, HTTP status and body parsing are each
 * mapped to a Status, so callers can tell an expired login, a ban, a closed room and a retryable
 * failure apart. Only SUCCESS carries an RTC URL and token. allowDebugHosts is passed to the URL
 * validator for both the endpoint and the returned RTC URL.
 */
package pl.lorlatro.app.intercom;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * POSTs to the reconnect endpoint to obtain a fresh connection ticket.
 */
public final class IntercomReconnectClient {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    public enum Status {
        SUCCESS,
        AUTH_EXPIRED,
        FORBIDDEN_OR_BANNED,
        ROOM_GONE,
        TRANSIENT_ERROR,
    }

    /**
     * rtcUrl and token are non-null only for SUCCESS. message is null only for SUCCESS.
     */
    public static final class Result {
        @NonNull
        public final Status status;
        @Nullable
        public final String rtcUrl;
        @Nullable
        public final String token;
        public final boolean serverMuted;
        public final boolean leaderMode;
        @Nullable
        public final String message;

        public Result(
                @NonNull Status status,
                @Nullable String rtcUrl,
                @Nullable String token,
                boolean serverMuted,
                boolean leaderMode,
                @Nullable String message) {
            this.status = status;
            this.rtcUrl = rtcUrl;
            this.token = token;
            this.serverMuted = serverMuted;
            this.leaderMode = leaderMode;
            this.message = message;
        }
    }

    private final OkHttpClient client;
    private final boolean allowDebugHosts;

    public IntercomReconnectClient(boolean allowDebugHosts) {
        // Each of the three timeouts is 10 seconds, and redirects are not followed. A 3xx reply is
        // therefore returned as-is and becomes TRANSIENT_ERROR in parseResponse.
        this(new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build(), allowDebugHosts);
    }

    /**
     * Accepts a ready client, which lets the HTTP layer be replaced without changing the mapping
     * logic.
     */
    IntercomReconnectClient(@NonNull OkHttpClient client, boolean allowDebugHosts) {
        this.client = client;
        this.allowDebugHosts = allowDebugHosts;
    }

    @NonNull
    public Result fetchReconnectToken(
            @Nullable String endpoint,
            @Nullable String reconnectToken,
            @Nullable String roomName) {
        if (reconnectToken == null || reconnectToken.trim().isEmpty()) {
            return new Result(Status.AUTH_EXPIRED, null, null, false, false, "Brak tokenu odświeżania");
        }
        if (!IntercomUrlValidator.isValidRoomName(roomName)) {
            return new Result(Status.ROOM_GONE, null, null, false, false, "Nieprawidłowy pokój");
        }
        String url;
        try {
            url = IntercomUrlValidator.requireValidReconnectEndpoint(endpoint, allowDebugHosts);
        } catch (IllegalArgumentException e) {
            return new Result(Status.AUTH_EXPIRED, null, null, false, false, e.getMessage());
        }
        String body;
        try {
            JSONObject payload = new JSONObject();
            // The room name is trimmed. The reconnect token, also trimmed, goes only in the Bearer
            // header and never in the body.
            payload.put("room_name", roomName.trim());
            body = payload.toString();
        } catch (Exception e) {
            return new Result(Status.TRANSIENT_ERROR, null, null, false, false, "Błąd serializacji żądania");
        }

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(body, JSON_MEDIA_TYPE))
                .header("Authorization", "Bearer " + reconnectToken.trim())
                .header("Accept", "application/json")
                .build();

        // try-with-resources closes the response on every path. A missing body is read as an empty
        // string, and any IOException, including a timeout, becomes TRANSIENT_ERROR.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            String raw = responseBody == null ? "" : responseBody.string();
            return parseResponse(response.code(), raw, allowDebugHosts);
        } catch (IOException e) {
            return new Result(Status.TRANSIENT_ERROR, null, null, false, false, "Brak połączenia z serwerem");
        }
    }

    /**
     * Statuses 401, 403 and 404 map to AUTH_EXPIRED, FORBIDDEN_OR_BANNED and ROOM_GONE. Any other
     * non-2xx, such as 503 or 302, gives TRANSIENT_ERROR with the code in its message.
     */
    @NonNull
    static Result parseResponse(int statusCode, @Nullable String raw, boolean allowDebugHosts) {
        if (statusCode == 401) {
            return new Result(Status.AUTH_EXPIRED, null, null, false, false, "Sesja wygasła");
        }
        if (statusCode == 403) {
            return new Result(Status.FORBIDDEN_OR_BANNED, null, null, false, false, "Dostęp zablokowany");
        }
        if (statusCode == 404) {
            return new Result(Status.ROOM_GONE, null, null, false, false, "Pokój został zamknięty");
        }
        if (statusCode < 200 || statusCode >= 300) {
            return new Result(Status.TRANSIENT_ERROR, null, null, false, false, "Błąd serwera (" + statusCode + ")");
        }
        try {
            // An empty or non-JSON body makes the JSONObject constructor throw, which ends in the
            // TRANSIENT_ERROR catch below.
            JSONObject json = new JSONObject(raw == null ? "" : raw);
            String rtcUrl = json.optString("rtc_url", "");
            String token = json.optString("token", "");
            boolean serverMuted = json.optBoolean("server_muted", false);
            boolean leaderMode = json.optBoolean("leader_mode", false);
            // A 2xx reply still fails as TRANSIENT_ERROR when rtc_url is rejected by the same host
            // rule as the endpoint, or when the token is missing. A missing server_muted or
            // leader_mode reads as false.
            if (!IntercomUrlValidator.isValidRtcUrl(rtcUrl, allowDebugHosts) || token.isEmpty()) {
                return new Result(Status.TRANSIENT_ERROR, null, null, false, false, "Nieprawidłowa odpowiedź serwera");
            }
            // The URL is trimmed and the token is returned exactly as received.
            return new Result(Status.SUCCESS, rtcUrl.trim(), token, serverMuted, leaderMode, null);
        } catch (Exception e) {
            return new Result(Status.TRANSIENT_ERROR, null, null, false, false, "Błąd odczytu biletu");
        }
    }
}
