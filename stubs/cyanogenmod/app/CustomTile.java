package cyanogenmod.app;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CyanogenMod platform SDK's custom quick-setting tile: a label, an icon (a
 * resource or a bitmap), a click intent, whether a click collapses the panel, and an optional
 * grid of items shown when the tile is expanded.
 */
public class CustomTile {

    public String label;
    public int icon;
    public Bitmap remoteIcon;
    public PendingIntent onClick;
    public boolean collapsePanel = true;
    public GridExpandedStyle expandedStyle;

    public static class ExpandedGridItem {
        public String title;
        public int drawable;
        public Bitmap bitmap;
        public PendingIntent onClick;

        public void setExpandedGridItemTitle(String title) {
            this.title = title;
        }

        public void setExpandedGridItemDrawable(int drawable) {
            this.drawable = drawable;
        }

        public void setExpandedGridItemBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void setExpandedGridItemOnClickIntent(PendingIntent intent) {
            this.onClick = intent;
        }
    }

    public static class GridExpandedStyle {
        public final List<ExpandedGridItem> items = new ArrayList<>();

        public void setGridItems(ArrayList<ExpandedGridItem> items) {
            this.items.clear();
            this.items.addAll(items);
        }
    }

    public static class Builder {
        private final CustomTile tile = new CustomTile();

        /**
         * The context is ignored here; the SDK builder takes the calling package from it.
         */
        public Builder(Context context) {
        }

        public Builder setLabel(String label) {
            tile.label = label;
            return this;
        }

        public Builder setIcon(int drawable) {
            tile.icon = drawable;
            return this;
        }

        public Builder setIcon(Bitmap bitmap) {
            tile.remoteIcon = bitmap;
            return this;
        }

        public Builder setOnClickIntent(PendingIntent intent) {
            tile.onClick = intent;
            return this;
        }

        public Builder shouldCollapsePanel(boolean collapse) {
            tile.collapsePanel = collapse;
            return this;
        }

        public Builder setExpandedStyle(GridExpandedStyle style) {
            tile.expandedStyle = style;
            return this;
        }

        public CustomTile build() {
            // Returns the builder's one tile, so later setter calls change it; the SDK builder
            // makes a new tile on each build.
            return tile;
        }
    }
}
