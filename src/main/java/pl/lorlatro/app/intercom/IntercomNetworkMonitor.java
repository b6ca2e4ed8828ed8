/*
 * Tracks internet-capable networks through a ConnectivityManager callback and tells a listener
 * when one becomes available or when the last tracked one is lost. register() installs the
 * callback once, and unregister() removes it and empties the tracked set. The callback adds
 * networks on availability or validation and removes them on loss, so all-lost fires only when the
 * set becomes empty.
 */
package pl.lorlatro.app.intercom;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Monitoruje dostępność i utratę łączności dla interkomu.
 */
final class IntercomNetworkMonitor {

    private final ConnectivityManager connectivityManager;
    private final Listener listener;

    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Synchronized because it is written by connectivity callbacks and cleared from unregister().
     */
    private final Set<Network> validatedNetworks = Collections.synchronizedSet(new HashSet<>());

    interface Listener {
        void onNetworkAvailable();
        void onAllNetworksLost();
    }

    IntercomNetworkMonitor(Context ctx, Listener listener) {
        this.connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    void register() {
        // The non-null callback check makes repeated register() calls no-ops.
        if (connectivityManager == null || networkCallback != null) {
            return;
        }

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                validatedNetworks.add(network);
                if (listener != null) {
                    // This can fire many times for one network, both here and on each validated
                    // capability change, so the listener must tolerate repeated calls.
                    listener.onNetworkAvailable();
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    validatedNetworks.add(network);
                    if (listener != null) {
                        listener.onNetworkAvailable();
                    }
                }
            }

            @Override
            public void onLost(Network network) {
                validatedNetworks.remove(network);
                // With Wi-Fi and mobile both tracked, losing one leaves the other in the set, so
                // no all-lost event is sent.
                if (validatedNetworks.isEmpty() && listener != null) {
                    listener.onAllNetworksLost();
                }
            }
        };

        NetworkRequest req = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();
        try {
            connectivityManager.registerNetworkCallback(req, networkCallback);
        } catch (Exception ignored) {
            // Clearing the callback after a failed registration lets a later register() try again.
            networkCallback = null;
        }
    }

    void unregister() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
            networkCallback = null;
        }
        // Cleared so that a later registration starts without networks left over from before.
        validatedNetworks.clear();
    }
}
