package net.ixletro.android.taskerm;

import android.provider.DocumentsContract;

/**
 * A file or folder reached through the storage access framework, known by its MIME type.
 */
public class DocFile {

    private final String mimeType;

    public DocFile(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    public boolean isFile() {
        return !isDirectory();
    }
}
