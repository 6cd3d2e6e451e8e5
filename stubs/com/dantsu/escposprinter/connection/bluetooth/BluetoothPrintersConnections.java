// Replacement for the ESC/POS printer library's printer lookup (not served).
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BluetoothPrintersConnections {
    // The first device paired with the default adapter, or null when there is none.
    public static BluetoothConnection selectFirstPaired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            return new BluetoothConnection(device);
        }
        return null;
    }
}
