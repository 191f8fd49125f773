/*
 * Holds the media-projection intent in a static field and reports whether one is held.
 */
package net.ixletro.android.taskerm;

import android.content.Intent;

/** Screen capture through a media projection the user granted once; its intent is kept here. */
public class ScreenCapture {

    private static Intent projectionIntent = null;

    public static boolean canStoreProjectionIntent() {
        return projectionIntent != null;
    }
}
