package com.zenvarix.lumolift.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import timber.log.Timber;

/**
 * Dispatches connectivity changes to an overridable hook. Registered at run time for
 * ConnectivityManager.CONNECTIVITY_ACTION; that broadcast is sticky, so onConnected also runs
 * once right after registration when a network is up.
 */
public class NwStateChangeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored, so registering this for more actions
        // changes nothing.
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }

        if (Common.isInternetReachable(context)) {
            Timber.d("Network connected");
            // Runs for every connected broadcast, repeats included, so onConnected must cope with
            // being called again.
            onConnected();
        } else {
            Timber.d("Network disconnected");
        }
    }

    /**
     * Override this method from subclasses, to be told when a network becomes available.
     */
    protected void onConnected() {

    }
}
