/*
 * Watches the default Bluetooth adapter and reports finished on/off switches to native code. It
 * also lets native code read the adapter's state or switch it. register and unregister add and
 * remove the state-change receiver and must be called as a pair on the same object.
 */
package com.zenrovex.situations.plugins;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenrovex.situations.SituationsCommon;

public class SituationsBluetooth extends BroadcastReceiver {

    public SituationsBluetooth() {
        /* Take reference to the context */
        mContext = SituationsCommon.context();
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
    }

    public boolean isEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without an adapter reads as disabled.
        return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
    }

    /**
     * It acts only from a settled state, enabling from STATE_OFF and disabling from STATE_ON, so a
     * call during a switch does nothing. A missing adapter is ignored, and errors such as a
     * SecurityException are printed. The outcome arrives later through the state broadcast.
     */
    public void setEnabled(boolean enabled) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (enabled) {
                    if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                        bluetoothAdapter.enable();
                    }
                } else {
                    if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                        bluetoothAdapter.disable();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Only the final ON and OFF states are reported, so each finished switch gives one
            // call. Transitional states and the ERROR default are ignored.
            switch(state) { 
                case BluetoothAdapter.STATE_ON:
                    try {
                        enabledChanged(true);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    break;
                case BluetoothAdapter.STATE_OFF:
                    try {
                        enabledChanged(false);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    break;
            } 
        }
    }

    private native void enabledChanged(boolean enabled);

    private Context mContext = null;
}
