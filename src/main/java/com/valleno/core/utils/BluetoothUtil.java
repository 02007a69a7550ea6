/*
 * Turns headset connection broadcasts into an app event: registerBluetoothReceiver attaches the
 * receiver for connection-state changes, and onReceive posts the event only for a connected state.
 * unregisterBluetoothReceiver detaches it, so the two calls must pair on the same Context.
 */
package com.valleno.core.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valleno.core.event.EventUserList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Watches Bluetooth headsets: when one connects, it posts EventUserList type 30 so the room
 * routes its sound anew. bluetoothAdapter is null on a device without Bluetooth.
 */
public class BluetoothUtil {

    public BluetoothAdapter bluetoothAdapter;

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra reads as -1, which matches no state, so such a broadcast and
            // every connecting or disconnecting change post nothing.
            if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED) {
                EventBus.getDefault().post(new EventUserList(30, "", (JSONObject) null));
            }
        }
    };

    public BluetoothUtil() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void registerBluetoothReceiver(Context context) {
        context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    }

    public void unregisterBluetoothReceiver(Context context) {
        // Android throws IllegalArgumentException when this receiver is not registered with the
        // given Context.
        context.unregisterReceiver(bluetoothReceiver);
    }
}
