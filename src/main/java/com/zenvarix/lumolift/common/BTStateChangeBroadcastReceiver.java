/*
 * Turns Bluetooth adapter state broadcasts into three overridable hooks: turning off, off and on.
 * Subclasses override the empty hook methods to react. The other states, including the connection
 * states, are only logged.
 */
package com.zenvarix.lumolift.common;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class BTStateChangeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the intent has no state extra, -1 matches no case and nothing happens.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (state) {

            case BluetoothAdapter.STATE_OFF:
                Timber.d("Sensor Off");
                onBluetoothOff();
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                Timber.d("Sensor turning On");
                break;

            case BluetoothAdapter.STATE_ON:
                Timber.d("Sensor On");
                onBluetoothOn();
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                Timber.d("Sensor turning Off");
                // This fires during the transition, ahead of the separate off broadcast that calls
                // onBluetoothOff.
                onUserTurningOff();
                break;
            case BluetoothAdapter.STATE_CONNECTING:
                Timber.d("Sensor connecting");
                break;
            case BluetoothAdapter.STATE_CONNECTED:
                Timber.d("Sensor connected");
                break;
            case BluetoothAdapter.STATE_DISCONNECTING:
                Timber.d("Sensor Disconnecting");
                break;
            case BluetoothAdapter.STATE_DISCONNECTED:
                Timber.d("Sensor Disconnected");
                break;
        }
    }

    /**
     * Empty by default. Subclasses override it to act while the adapter is still shutting down.
     */
    protected void onUserTurningOff() {

    }

    /**
     * Override this method from subclasses, to get updated about the changes of Bluetooth state.
     */
    protected void onBluetoothOff() {

    }

    /**
     * Empty by default. It runs only once the adapter reports fully on, not while it is turning
     * on.
     */
    protected void onBluetoothOn() {

    }
}
