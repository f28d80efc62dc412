package com.brivono.interlogix.advisorsync.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Sets up and manages a Bluetooth connection with another device. It has
 * a thread for connecting with a device and a thread that holds the
 * connection once it is made.
 */
public class BluetoothService {

    // Member fields
    private Handler handler;
    // Receives the panel's frames as SslClient sends them (what 1/3/4, obj the frame's bytes).
    private Handler eventHandler;

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    /**
     * State values used here: 0 after shutdown, 1 after stop or reset, 3 once connected.
     */
    private int state;



    // Well known SPP UUID.
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * @param handler      gets the state changes (what 1, arg1 the state) and the device name (what 4)
     * @param eventHandler gets the panel's frames
     */
    public BluetoothService(Context context, Handler handler, Handler eventHandler) {
        this.handler = handler;
        this.eventHandler = eventHandler;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * There is no listening side: starting over means dropping any connection, which reports
     * state 1.
     */
    public synchronized void start() {
        stop();
    }

    /**
     * Start the ConnectThread to connect to the panel's serial port; reports state 2.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(2);
    }

    /**
     * Write to the connected panel. Nothing is written unless the state is 3.
     */
    public void write(byte[] out) throws IOException {
        ConnectedThread r;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            r = connectedThread;
        }
        r.write(out);
    }


    /**
     * Set the current state of the connection.
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        // Every change is reported to the handler with what 1, arg1 the new state and arg2 -1, so
        // handler must be set first.
        this.state = state;

        // Pass the new state to the handler.
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Only reports state 1. Unlike stop, it does not cancel either thread.
     */
    private void reset() {
        setState(1);
    }

    /**
     * Stop all threads.
     */
    public synchronized void stop() {

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(1);
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection.
     *
     * @param socket The BluetoothSocket on which the connection was made.
     * @param device The BluetoothDevice that has been connected.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device) {

        // Cancel the thread that completed the connection.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection.
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }


        // Start the thread to manage the connection.
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        // State 3 is reported only after the ConnectedThread has started.
        setState(3);

        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Stop all threads and set the state to 0.
     */
    public synchronized void shutdown() {

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(0);
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a
     * device. It runs straight through; the connection either succeeds or
     * fails.
     */
    private class ConnectThread extends Thread {
        BluetoothService service;

        private BluetoothSocket socket;
        private BluetoothDevice device;

        ConnectThread(BluetoothDevice device) {
            this.service = BluetoothService.this;
            this.device = device;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            setName("ConnectThread");
            if (socket == null) {
                service.stop();
                return;
            }
            // Discovery is cancelled before connecting because an active discovery slows a
            // connection attempt.
            AppGlobals.bluetoothAdapter.cancelDiscovery();

            try {
                DebugLog.logInfo("B","BTname"+AppGlobals.currentPanel.getBluetoothName());
                DebugLog.logInfo("B","BTname"+AppGlobals.bluetoothDeviceName);
                this.socket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the socket is closed and stop() runs, which reports state 1 again
                // after reset.
                service.reset();
                try {
                    socket.close();
                    e.printStackTrace();
                } catch (IOException e2) {
                }

                service.stop();
                return;
            }

            // Cleared under the service lock first, so connected() does not cancel this thread and
            // close the socket that just connected.
            synchronized (service) {
                service.connectThread = null;
            }

            service.connected(socket, device);


        }


    }

    /**
     * This thread runs during a connection with a remote device.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        /**
         * Errors getting the streams are swallowed, which leaves that stream null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            OutputStream tmpOut = null;
            this.socket = socket;
            InputStream tmpIn = null;

            // Get the BluetoothSocket input and output streams.
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        /**
         * Hands every frame the panel sends to the event handler until the link ends; a link
         * lost (not stopped from here) is reported as state 1.
         */
        @Override
        public void run() {
            try {
                PanelXmlClient.readFrames(inputStream, eventHandler);
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (BluetoothService.this) {
                if (connectedThread != this) {
                    return;
                }
            }
            stop();
        }

        public void write(byte[] buffer) throws IOException {
            outputStream.write(buffer);
            outputStream.flush();
        }

        /**
         * Closing the socket ends the connection. Close errors are ignored.
         */
        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
