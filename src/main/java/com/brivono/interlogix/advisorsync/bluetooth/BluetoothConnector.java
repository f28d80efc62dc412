package com.brivono.interlogix.advisorsync.bluetooth;

import android.content.Context;
import android.os.Handler;

/**
 * The panel's Bluetooth serial link that the splash screen opens (AppGlobals.bluetoothConnector);
 * the link itself is BluetoothService's (SPP, state messages, frames handed on like SslClient's).
 */
public class BluetoothConnector extends BluetoothService {

    public BluetoothConnector(Context context, Handler stateHandler, Handler eventHandler) {
        super(context, stateHandler, eventHandler);
    }
}
