package net.ixletro.android.taskerm;

import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * A file or folder reached through the storage access framework: its document URI and MIME type.
 */
public class DocFile {

    private final Uri uri;
    private final String mimeType;

    public DocFile(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    public boolean isFile() {
        return !isDirectory();
    }
}
