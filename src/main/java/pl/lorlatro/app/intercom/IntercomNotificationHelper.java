/*
 * Builds the intercom foreground-service notification and its channel. ensureChannel must run
 * before any notification is posted on API 26 and above; startForeground posts the first
 * notification, and refresh replaces it under the same id as the session state changes. build()
 * assembles open, mute-toggle and disconnect actions from the current IntercomSessionState, and
 * adds a media style when a session is supplied. formatStatus picks a single status line by
 * checking the state in a fixed priority order.
 */
package pl.lorlatro.app.intercom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import pl.lorlatro.app.MainActivity;
import pl.lorlatro.app.R;

/**
 * Channel + foreground / replacing `Notification` builders for the intercom FGS.
 */
final class IntercomNotificationHelper {

    static final String CHANNEL_ID = "gogpx_intercom";
    static final int NOTIFICATION_ID = 0x1008;

    private final Service service;

    IntercomNotificationHelper(Service service) {
        this.service = service;
    }

    void ensureChannel() {
        // Notification channels exist only from API 26 (O), so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "Interkom głosowy",
            NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription("Aktywna rozmowa głosowa GOgpx (również na ekranie blokady)");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setShowBadge(false);
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(ch);
        }
    }

    void startForeground(IntercomSessionState state, MediaSessionCompat mediaSession) {
        Notification n = build(state, mediaSession);
        // From API 30 (R) the service is started with the microphone foreground type so it can
        // keep capturing audio in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceCompat.startForeground(
                service,
                NOTIFICATION_ID,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            );
        } else {
            service.startForeground(NOTIFICATION_ID, n);
        }
    }

    /**
     * Reposting under the same id replaces the shown notification, and setOnlyAlertOnce keeps the
     * update silent.
     */
    void refresh(IntercomSessionState state, MediaSessionCompat mediaSession) {
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, build(state, mediaSession));
        }
    }

    Notification build(IntercomSessionState state, @Nullable MediaSessionCompat mediaSession) {
        Intent open = new Intent(service, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPi = PendingIntent.getActivity(
            service,
            100,
            open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent mute = new Intent(service, IntercomForegroundService.class);
        mute.setAction(IntercomForegroundService.ACTION_TOGGLE_MUTE);
        PendingIntent mutePi = PendingIntent.getService(
            service,
            101,
            mute,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent down = new Intent(service, IntercomForegroundService.class);
        down.setAction(IntercomForegroundService.ACTION_DISCONNECT);
        PendingIntent downPi = PendingIntent.getService(
            service,
            102,
            down,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // A server-side mute also switches the button to its resume label and icon, even when the
        // local mute is off.
        boolean localMuted = state.isLocalMuted() || state.isServerMuted();
        String buttonTitle = localMuted ? "Wznów" : "Wycisz";
        int buttonIcon =
            localMuted ? R.drawable.ic_intercom_mic : R.drawable.ic_intercom_mic_off;

        NotificationCompat.Builder nb = new NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_intercom_mic)
            .setContentTitle(
                state.getRoomTitle().isEmpty() ? "GOgpx Interkom" : state.getRoomTitle()
            )
            .setContentText(formatStatus(state))
            .setContentIntent(openPi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(buttonIcon, buttonTitle, mutePi)
            .addAction(R.drawable.ic_intercom_hangup, "Rozłącz", downPi);

        if (mediaSession != null) {
            androidx.media.app.NotificationCompat.MediaStyle style =
                new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1);
            nb.setStyle(style);
        }
        return nb.build();
    }

    static String formatStatus(IntercomSessionState s) {
        // The first matching condition wins: GSM pause, then reconnecting, connecting, server
        // mute, local mute, an active speaker, and finally transmitting or silent with the mic
        // mode label.
        if (s.isGsmPaused()) {
            return "Wstrzymano — połączenie GSM";
        }
        if (s.getConnectionState() == IntercomSessionState.ConnectionState.RECONNECTING) {
            return "Brak zasięgu — ponawiam…";
        }
        if (s.getConnectionState() == IntercomSessionState.ConnectionState.CONNECTING) {
            return "Łączenie…";
        }
        if (s.isServerMuted()) {
            return "Wyciszony przez prowadzącego";
        }
        if (s.isLocalMuted()) {
            return "Mikrofon wyciszony";
        }
        // A non-null name takes priority over the local transmit state.
        String who = s.activeSpeakerDisplayName();
        if (who != null) {
            return who + " mówi teraz";
        }
        String micMode;
        switch (s.getMicMode()) {
            case VOX:
                micMode = "VOX";
                break;
            case PTT:
                micMode = "PTT";
                break;
            case OPEN:
                micMode = "Otwarty";
                break;
            default:
                throw new RuntimeException();
        }
        if (s.isTransmitting()) {
            return "Nadajesz — " + micMode;
        }
        return "Cisza — " + micMode;
    }
}
