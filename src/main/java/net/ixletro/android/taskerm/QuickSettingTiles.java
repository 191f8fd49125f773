/*
 * Each Slot subclass is a separate tile service tied to one fixed slot index. While the panel
 * listens, the service registers itself in a shared array, so update can reach it from outside.
 * Every draw reads the slot's values from Settings fresh, so changing them and then calling update
 * is enough. A tap looks up the slot's task by name and asks ExecuteService to run it.
 */
package net.ixletro.android.taskerm;

import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.text.TextUtils;

/**
 * The app's quick setting tiles, one service a slot. A tile shows its slot's settings (label,
 * state, subtitle, descriptions) and a tap runs the slot's task. While the panel shows a tile,
 * update(slot) redraws it at once; otherwise it is drawn when the panel next opens.
 */
public class QuickSettingTiles {

    public static final int SLOTS = 3;

    /**
     * Holds the service of each slot whose tile is listening, and null for the others.
     * onStartListening and onStopListening write it; update only reads it.
     */
    private static final Slot[] listening = new Slot[SLOTS];

    public static void update(int slot) {
        // A slot outside 0 to SLOTS-1 is ignored instead of throwing.
        Slot tile = (slot >= 0 && slot < SLOTS) ? listening[slot] : null;
        if (tile != null) {
            tile.refresh();
        }
    }

    public abstract static class Slot extends TileService {

        /**
         * Each subclass returns a fixed index from 0 to SLOTS-1. It indexes listening and selects
         * the slot's settings.
         */
        abstract int slot();

        @Override
        public void onStartListening() {
            listening[slot()] = this;
            refresh();
        }

        @Override
        public void onStopListening() {
            listening[slot()] = null;
        }

        @Override
        public void onClick() {
            String task = Settings.getTileValue(this, slot(), "Task");
            // A null or empty task name makes the tap do nothing.
            if (!TextUtils.isEmpty(task)) {
                ExecuteService.runTaskByName(this, task);
            }
        }

        void refresh() {
            Tile tile = getQsTile();
            // No tile object means there is nothing to draw, so the settings are not read.
            if (tile == null) {
                return;
            }
            tile.setLabel(Settings.getTileValue(this, slot(), "Label"));
            tile.setContentDescription(Settings.getTileValue(this, slot(), "ContentDescription"));
            String state = Settings.getTileValue(this, slot(), "State");
            // Without a stored state the tile shows as inactive. A stored state is parsed as a
            // Tile state constant.
            tile.setState(state == null ? Tile.STATE_INACTIVE : Integer.parseInt(state));
            // setSubtitle exists from API 29 and setStateDescription from API 30, so older devices
            // skip these values.
            if (Build.VERSION.SDK_INT >= 29) {
                tile.setSubtitle(Settings.getTileValue(this, slot(), "Subtitle"));
            }
            if (Build.VERSION.SDK_INT >= 30) {
                tile.setStateDescription(Settings.getTileValue(this, slot(), "StateDescription"));
            }
            // The setters above change only the local Tile object; updateTile pushes them to the
            // panel.
            tile.updateTile();
        }
    }

    public static class Tile0 extends Slot {
        int slot() { return 0; }
    }

    public static class Tile1 extends Slot {
        int slot() { return 1; }
    }

    public static class Tile2 extends Slot {
        int slot() { return 2; }
    }
}
