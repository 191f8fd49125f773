package cyanogenmod.app;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the CyanogenMod platform SDK's status-bar manager (a vendor system service): it
 * keeps the published custom quick-setting tiles by id, in this process, in place of the status bar.
 */
public class CMStatusBarManager {

    /**
     * One instance for any context; tiles stay in this map, not in a system status bar.
     */
    private static final CMStatusBarManager instance = new CMStatusBarManager();

    private final Map<Integer, CustomTile> tiles = new HashMap<>();

    public static CMStatusBarManager getInstance(Context context) {
        return instance;
    }

    // Publishing under an id already shown replaces that tile.
    public synchronized void publishTile(int id, CustomTile tile) {
        tiles.put(id, tile);
    }

    public synchronized void removeTile(int id) {
        tiles.remove(id);
    }

    // What the status bar shows under that id, or null.
    public synchronized CustomTile getTile(int id) {
        return tiles.get(id);
    }
}
