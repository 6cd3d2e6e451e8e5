// Replacement for the ESC/POS printer library's Bluetooth connection (not served): an RFCOMM socket
// to the printer's serial-port service.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public void connect() throws IOException {
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        socket.connect();
        outputStream = socket.getOutputStream();
    }

    /**
     * Writes and flushes at once, unlike the library, whose write only buffers the bytes until
     * send is called.
     */
    public void write(byte[] bytes) throws IOException {
        outputStream.write(bytes);
        outputStream.flush();
    }

    public void disconnect() throws IOException {
        socket.close();
    }
}
