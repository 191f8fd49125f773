/*
 * Hands a single file path to the platform media scanner.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class MediaScanUtil {

    // Asks the media scanner to (re)read one file; a missing file is dropped from the media store.
    public static void scanSingleFile(Context context, File file) {
        // A fire-and-forget request: no MIME type and no completion callback are passed, so the
        // caller never learns when the scan finishes.
        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
    }
}
