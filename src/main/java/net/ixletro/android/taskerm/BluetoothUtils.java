package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothAdapter;

/**
 * The device's Bluetooth adapter, held while the service runs.
 */
public class BluetoothUtils {

    private static BluetoothAdapter adapter = null;

    @SuppressWarnings("deprecation")
    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    @SuppressWarnings("deprecation")
    public static synchronized void acquireAdapter() {
        if (adapter == null)
            adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static synchronized void clearAdapter() {
        adapter = null;
    }
}
