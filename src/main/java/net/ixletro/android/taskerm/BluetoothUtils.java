/*
 * Caches the default Bluetooth adapter in a static field. getAdapter fills the cache lazily, and
 * clearAdapter empties it so the next call looks the adapter up again. The synchronized methods
 * share the class lock, so filling and clearing don't interleave.
 */
package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * The device's Bluetooth adapter, held while the service runs.
 */
public class BluetoothUtils {

    private static BluetoothAdapter adapter = null;

    @SuppressWarnings("deprecation")
    public static boolean isBluetoothSupported() {
        // Queries the adapter directly and leaves the cached field alone.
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

    public static synchronized BluetoothAdapter getAdapter() {
        acquireAdapter();
        return adapter;
    }

    // Through BluetoothManager, for when the default adapter is not reported.
    public static BluetoothAdapter findAdapter(Context context) {
        // Not cached. Returns null when the system service is unavailable.
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return (bm == null) ? null : bm.getAdapter();
    }
}
